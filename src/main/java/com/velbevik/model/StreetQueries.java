/*
 * Street lookups for the selected guide's cities: name by key, free-text search and the geometry
 * of one street. Name and search queries join the guide flagged zisselected to its cities and
 * match streets on the city sku. Street geometry comes from two binary files in the route folder,
 * read with DataInputStream as big-endian values. name_to_nodes_dat.PNG holds 4-byte ints: a
 * per-street start slot and node lists ended by -1 and split by -2. coord_streets_node_dat.PNG
 * holds 16 bytes, two doubles, per node.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import org.mapsforge.a.a.a_2;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class StreetQueries {

    /**
     * retourne le nom de la rue ayant pour ZKEY = key
     *
     * @param key   id de la rue recherchee
     */
    public static String getStreetName(int key, Database db) {
        Cursor c = null;
        String ret = "";
        try {
            // Returns the first matching name, or an empty string when no street with that key
            // belongs to a selected-guide city.
            c = db.query(" SELECT ZSTREETNAME.ZNAME FROM ZSTREETNAME " +
                    " left join zguide on zguide.zisselected=1 " +
                    " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip " +
                    " WHERE zcity.ZSKU =ZSTREETNAME.zcity " +
                    " AND ZSTREETNAME.ZKEY= " + key, null);
            if (c != null && c.moveToFirst()) {
                ret = c.getString(0);
            }
        } catch (Throwable e) {
            AppUtils.handleException(e, false);
        } finally {
            AppUtils.closeQuietly(c);
        }
        return ret;
    }

    /**
     * Recherche de rues suivant un texte libre
     * @param texte text to search in street name
     */
    public static Cursor searchStreets(String texte, Database db) {
        Cursor c = null;
        String tmpSql = "";
        try {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT distinct ZSTREETNAME.z_pk AS _id, ZSTREETNAME.ZNAME AS ZA_ZNAME")
                    .append(" FROM ZSTREETNAME ");
            sql.append(" left join zguide on zguide.zisselected=1 ");
            sql.append(" LEFT JOIN zcity city ON city.zguide=zguide.zidmtrip ");
            // This join is not used in the filter and can repeat a street per child region;
            // distinct folds those repeats back into one row.
            sql.append(" left join zcity cityarea on cityarea.zparentregion=city.zidmtrip ");
            sql.append(" WHERE  city.zsku =ZSTREETNAME.zcity ");


            sql.append(" AND ");
            // Quotes are doubled for the SQL literal, and the text is lowercased and stripped of
            // accents. Example: "Café" searches for "cafe" and also for "café", since they differ;
            // plain "rue" yields a single like clause.
            texte = texte.replaceAll("'", "''");
            texte = texte.toLowerCase();
            String texteSansAccent = CommonUtils.removeAccents(texte);
            sql.append("( lower(ZSTREETNAME.ZNAME) like '%" + texteSansAccent + "%'").append(texte.equalsIgnoreCase(texteSansAccent) ?
                    "" : " OR lower(ZSTREETNAME.ZNAME) like '%" + texte + "%'").append(") ");


            sql.append(" order by ZA_ZNAME asc ");
            tmpSql = sql.toString();
            // The cursor is handed back open, so the caller must close it; null is returned if
            // building or running the query fails.
            c = db.query(tmpSql, null);
        } catch (Throwable e) {
            AppUtils.handleException(e, false);
        }
        return c;
    }


    /**
     * liste des noeud de la cit&eacute; &agrave; afficher
     * @param dao dao to access data files
     */
    public static ArrayList<ArrayList<a_2>> loadStreetNodes(
            int z_pk_street, MtripDao dao) {

        ArrayList<ArrayList<a_2>> lstPaths = new ArrayList<ArrayList<a_2>>();

        try {

            final String routePath = StoragePaths.getInstance(dao.context).getRoutePath(dao);
            try (DataInputStream inIndexNodes = new DataInputStream(
                    new FileInputStream(routePath + "/name_to_nodes_dat.PNG"))) {

                // The int at slot z_pk_street + 1 is the slot where this street's node list
                // starts. Example: z_pk_street 3 skips 16 bytes and reads slot 4.
                inIndexNodes.skipBytes(4 * (z_pk_street + 1));

                int chunk_index = inIndexNodes.readInt();

                ArrayList<a_2> current_lefl = new ArrayList<a_2>();

                // Each slot from chunk_index on is read in turn. -1 closes the current path and
                // stops, -2 closes it and starts a new one, and any other value is a node index.
                // Example: slots 10, 11, -2, 12, -1 give two paths, [node 10, node 11] and [node
                // 12]. An error mid-way returns the paths finished so far.
                while (true) {

                    int nodeValue = readNodeIndex(chunk_index, routePath);
                    if (nodeValue == -1) {
                        lstPaths.add(current_lefl);
                        break;
                    }
                    if (nodeValue == -2) {
                        lstPaths.add(current_lefl);
                        current_lefl = new ArrayList<a_2>();
                    } else {
                        double[] pt = readNodeCoordinates(nodeValue, routePath);
                        current_lefl.add(new a_2(pt[0], pt[1]));
                    }
                    chunk_index++;
                }
            }
        } catch (Throwable e) {
            AppUtils.handleException(e, false);
        }

        return lstPaths;

    }

    private static int readNodeIndex(int index, String path) throws IOException {
        try (DataInputStream is = new DataInputStream(new FileInputStream(path + "/name_to_nodes_dat.PNG"))) {
            // Opens the file again for each call and reads the big-endian int at byte offset index
            // × 4.
            is.skipBytes(index * 4);
            return is.readInt();
        }
    }
// &agrave; partir de l'index du noeud lis les donnees gps (16 octets par noeud)
    // path dossier contenant le fichier des coordonnees
// retourne les deux coordonnees lues en double
    private static double[] readNodeCoordinates(int index, String path) throws IOException {
        try (DataInputStream is = new DataInputStream(new FileInputStream(path + "/coord_streets_node_dat.PNG"))) {
            // Node n starts at byte n × 16, for example node 5 at byte 80, and its two doubles are
            // returned in file order.
            is.skipBytes(index * 16);
            return new double[]{is.readDouble(), is.readDouble()};
        }
    }

    public static String[] getTransportDataUrls(Database dao, String guideSku) {
        String [] ret = null;
        Cursor c = null;
        try {
            // Builds two download URLs, one for street names and one for station names, from the
            // city sku. Only the first row is used, and null is returned when the guide sku
            // matches nothing. If the guide has no city, SQLite's || with NULL makes both strings
            // null.
            c = dao.query("SELECT distinct 'https://data.example/Guides_data_android/'||zcity.zsku||'/transportNameStreet.json.zip' ," +
                    "'https://data.example/Guides_data_android/'||zcity.zsku||'/transportNameStation.json.zip' " +
                    " FROM zguide " +
                    " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip" +
                    " WHERE  zguide.zsku= ? ", new String[]{guideSku});
            if( c!=null && c.moveToFirst()) {
                ret = new String[] {c.getString(0),c.getString(1)};
            }
        } catch (Exception e) {
            AppUtils.handleException(e, false);
        } finally {
            AppUtils.closeQuietly(c);
        }
        return ret;
    }

}
