/*
 * Stand-in for the SQLite JDBC driver class under its obfuscated name (org.sqlite.b, the xerial
 * sqlite-jdbc driver the app's desktop data builder used; not published under this name). The
 * app's stores load it with Class.forName before their queries (dao.sqlite.SqliteDataStore,
 * JdbcDataStore); on the device the queries run on android.database.sqlite, so only the class's
 * presence is asked for. It opens no JDBC connection.
 */
package org.sqlite;

public final class b {

    private b() {
    }
}
