// Stand-in for SQLCipher's SupportOpenHelperFactory (see this module's pom.xml): the served library's
// native code cannot load on this host, so the open is handed on to androidx.sqlite's framework
// helper. The passphrase is not applied: the database file is not encrypted here.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(
    @Suppress("UNUSED_PARAMETER") password: ByteArray,
    @Suppress("UNUSED_PARAMETER") hook: Any?,
    private val enableWriteAheadLogging: Boolean,
) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration).also {
            it.setWriteAheadLoggingEnabled(enableWriteAheadLogging)
        }
}
