import java.nio.file.*;
import java.sql.*;

/**
 * Builds an SQLite database file from an SQL script (statements ended by ';', '--' comment lines).
 * Usage: java -cp sqlite-jdbc.jar MakeDb.java src/main/db/geozonepois.sql target/generated-assets/geozonepois.db
 */
public class MakeDb {
    public static void main(String[] args) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            // A line is dropped only when it starts with "--" after trimming.
            if (!line.trim().startsWith("--")) sql.append(line).append('\n');
        }
        Path db = Paths.get(args[1]);
        Files.createDirectories(db.toAbsolutePath().getParent());
        // Start from an empty file so the script's statements are not applied to an existing
        // database.
        Files.deleteIfExists(db);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            // All statements share one transaction, committed only after the last one succeeds.
            c.setAutoCommit(false);
            for (String statement : sql.toString().split(";")) {
                if (!statement.isBlank()) s.executeUpdate(statement);
            }
            c.commit();
        }
    }
}
