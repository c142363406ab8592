package `in`.ellezo.calllog.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [WhitelistEntry::class, CallOutboxEntry::class, SyncedCallEntry::class],
    version = 1,
    exportSchema = false,
)
abstract class CrmDatabase : RoomDatabase() {
    abstract fun dao(): CrmDao

    companion object {
        @Volatile private var instance: CrmDatabase? = null

        fun get(context: Context): CrmDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, CrmDatabase::class.java, "crm_calls.db")
                .build()
                .also { instance = it }
        }
    }
}
