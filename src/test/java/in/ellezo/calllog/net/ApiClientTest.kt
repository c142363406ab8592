package `in`.ellezo.calllog.net

import org.junit.Assert.assertEquals
import org.junit.Test

class ApiClientTest {
    @Test
    fun normalizeBaseUrl() {
        mapOf(
            "crm.example.com" to "https://crm.example.com",
            "  HTTP://crm.example.com/  " to "http://crm.example.com",
            "http://10.0.2.2:8080" to "http://10.0.2.2:8080",
            "192.168.1.5:8080" to "http://192.168.1.5:8080",
            "localhost:8080 extra" to "http://localhost:8080",
            "www.crm.example.com" to "https://crm.example.com",
            "https://www.crm.example.com" to "https://www.crm.example.com",
            "crm.example.com/public/" to "https://crm.example.com/public",
            "ftp://crm.example.com" to "",
            "   " to "",
        ).forEach { (input, expected) -> assertEquals(input, expected, ApiClient.normalizeBaseUrl(input)) }
    }
}
