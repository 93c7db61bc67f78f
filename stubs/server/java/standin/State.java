/*
 * Stand-in for the app's backend server (test and development use only): the server's state,
 * kept in memory and seeded from stubs/server/data.json.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class State {

    public final JSONObject company;
    public final JSONObject loading;
    public final List<JSONObject> users = new ArrayList<>();
    public final List<JSONObject> orgs = new ArrayList<>();
    /** Live sessions: token -> user id. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Files the server holds (path under /eop/files/ -> bytes), checked before filesDir. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final File filesDir;
    /** The folder of data.json, where other areas keep their own seed files. */
    final File dataDir;

    State(File dataFile) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        company = data.getJSONObject("company");
        loading = data.getJSONObject("loading");
        addAll(users, data.getJSONArray("users"));
        addAll(orgs, data.getJSONArray("orgs"));
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        filesDir = new File(dataDir, "files");
    }

    private static void addAll(List<JSONObject> list, JSONArray array) {
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    /** The user with this login name (case-insensitive), or null. */
    public JSONObject userByLogin(String name) {
        for (JSONObject user : users) {
            if (user.getString("empAdname").equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    public JSONObject userById(String id) {
        for (JSONObject user : users) {
            if (user.getString("id").equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** Opens a session for the user and returns its fresh token. */
    public String newSession(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    /** The user id of the live session holding this token, or null. */
    public String userIdForToken(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Ends every session of the user (logout, or a test simulating token expiry). */
    public void expireSessions(String userId) {
        Iterator<String> it = sessions.values().iterator();
        while (it.hasNext()) {
            if (it.next().equals(userId)) {
                it.remove();
            }
        }
    }

    /** The bytes of a file under /eop/files/, or null when there is none. */
    public byte[] file(String path) throws IOException {
        byte[] bytes = files.get(path);
        if (bytes != null) {
            return bytes;
        }
        File f = new File(filesDir, path);
        boolean inside = f.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator);
        return inside && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }
}
