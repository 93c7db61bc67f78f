/*
 * Stand-in for the app's backend server (test and development use only): the workbench calls
 * #13-#21. Company news (list with a cursor, detail), documents and culture notices (list, mark
 * read, mark all read, search, web page) with a read state per user, and the OA single sign-on
 * (SOAP token request, portal page), and the portal page of the web screens. Seeded from
 * stubs/server/workbench.json.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

final class WorkbenchCalls {

    private static final int NEWS_PAGE_SIZE = 3;
    private static final String NEWS_LIST = "/eop/api/r/oa/list";
    private static final String NEWS_DETAIL = "/eop/api/r/oa/getById";
    private static final String DOC_LIST = "/portal/doc/list";
    private static final String DOC_VIEW = "/portal/doc/view";
    private static final String SET_DOC_READ = "/portal/gt-platform-portlet/restful/login/setDocRead/";
    private static final String BUSINESS_INFO = "/portal/api/jsonws/gt-platform-portlet.bussinessInfo-service/";
    private static final String OA_SSO = "/oa-api/axis/WorkFlowService.jws";
    private static final String OA_PORTAL = "/portal-oa/wh/servlet/MainServer";
    private static final String PORTAL = "/portal";

    private final StandInServer server;
    private final List<JSONObject> news = new ArrayList<>();
    private final List<JSONObject> docs = new ArrayList<>();
    /** Mark-all-read type ("1", "3") -> document type code. */
    private final JSONObject docTypes;
    private final JSONArray oaAppKeys;
    /** User id -> ids of the documents the user has read. */
    private final Map<String, Set<String>> read = new ConcurrentHashMap<>();
    /** OA single sign-on token -> OA user name. */
    private final Map<String, String> ssoTokens = new ConcurrentHashMap<>();

    private WorkbenchCalls(StandInServer server, File seed) throws IOException {
        this.server = server;
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        JSONArray newsArray = data.getJSONArray("news");
        for (int i = 0; i < newsArray.size(); i++) {
            news.add(newsArray.getJSONObject(i));
        }
        JSONArray docArray = data.getJSONArray("docs");
        for (int i = 0; i < docArray.size(); i++) {
            docs.add(docArray.getJSONObject(i));
        }
        // Newest first, the order of the lists.
        news.sort(Comparator.comparing(WorkbenchCalls::newsKey).reversed());
        docs.sort(Comparator.comparing((JSONObject d) -> d.getString("pushDate")).reversed());
        docTypes = data.getJSONObject("docTypes");
        oaAppKeys = data.getJSONArray("oaAppKeys");
    }

    static void register(StandInServer server) throws IOException {
        WorkbenchCalls calls = new WorkbenchCalls(server, new File(server.state().dataDir, "workbench.json"));
        server.route(NEWS_LIST, calls::newsList);
        server.route(NEWS_DETAIL, calls::newsDetail);
        server.route(DOC_LIST, calls::docList);
        server.route(DOC_VIEW, calls::docView);
        server.route(SET_DOC_READ, calls::setDocRead);
        server.route(BUSINESS_INFO, calls::businessInfo);
        server.route(OA_SSO, calls::oaSso);
        server.route(OA_PORTAL, calls::oaPortal);
        server.route(PORTAL, calls::portal);
    }

    /** Pinned news first, then by date: "1|date" or "0|date". */
    private static String newsKey(JSONObject n) {
        return ("1".equals(n.getString("istop")) ? "1|" : "0|") + n.getString("doccreatedate");
    }

    // #13 r/oa/list?datetime=&istop=&type=: a page of one type's news after the cursor (the last
    // item shown: its date and istop; an empty date means the first page). A bare array.
    private void newsList(HttpExchange ex) throws IOException {
        if (server.userIdFor(ex) == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        Map<String, String> q = StandInServer.query(ex);
        String datetime = q.getOrDefault("datetime", "");
        String cursor = ("1".equals(q.get("istop")) ? "1|" : "0|") + datetime;
        List<JSONObject> page = new ArrayList<>();
        for (JSONObject n : news) {
            if (page.size() == NEWS_PAGE_SIZE) {
                break;
            }
            if (n.getString("type").equals(q.get("type")) && (datetime.isEmpty() || newsKey(n).compareTo(cursor) < 0)) {
                JSONObject item = new JSONObject(true);
                for (String key : new String[]{"id", "type", "docsubject", "doccreatedate", "istop", "doccreateuser"}) {
                    item.put(key, n.get(key));
                }
                page.add(item);
            }
        }
        StandInServer.reply(ex, 200, page);
    }

    // #14 r/oa/getById?id=: the subject and HTML content of one news item.
    private void newsDetail(HttpExchange ex) throws IOException {
        if (server.userIdFor(ex) == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        String id = StandInServer.query(ex).get("id");
        for (JSONObject n : news) {
            if (n.getString("id").equals(id)) {
                StandInServer.reply(ex, 200, new JSONObject(true).fluentPut("docsubject", n.getString("docsubject"))
                        .fluentPut("doccontent", n.getString("doccontent")));
                return;
            }
        }
        StandInServer.reply(ex, 404, StandInServer.message("not found"));
    }

    // #15 doc/list?start=&end=&newsTypeCode=&usercode=&sign_key=: one page of a type's documents,
    // newest first, with the caller's read state.
    private void docList(HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        Map<String, String> q = StandInServer.query(ex);
        int start = Integer.parseInt(q.get("start"));
        int end = Integer.parseInt(q.get("end"));
        List<JSONObject> ofType = docsOfType(q.get("newsTypeCode"), null);
        JSONArray list = new JSONArray();
        for (int i = start; i < end && i < ofType.size(); i++) {
            list.add(item(ofType.get(i), userId));
        }
        StandInServer.reply(ex, 200, new JSONObject(true).fluentPut("status", "SUCCESS").fluentPut("list", list));
    }

    // #19 doc/view?id=&usercode=: the document as a web page.
    private void docView(HttpExchange ex) throws IOException {
        String id = StandInServer.query(ex).get("id");
        for (JSONObject d : docs) {
            if (d.getString("id").equals(id)) {
                html(ex, 200, d.getString("title"), d.getString("content"));
                return;
            }
        }
        html(ex, 404, "Not found", "");
    }

    // #16 setDocRead/{userId}/{1|3}: marks all documents of the type read for the user.
    private void setDocRead(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(SET_DOC_READ.length()).split("/");
        String typeCode = parts.length == 2 ? docTypes.getString(parts[1]) : null;
        if (typeCode == null || server.state().userById(parts[0]) == null) {
            StandInServer.reply(ex, 200, new JSONObject().fluentPut("code", "1"));
            return;
        }
        for (JSONObject d : docsOfType(typeCode, null)) {
            readBy(parts[0]).add(d.getString("id"));
        }
        StandInServer.reply(ex, 200, new JSONObject().fluentPut("code", "0"));
    }

    // #17 .../markBusinessInfo/id/{id without kind}/usercode/{userId}: marks one document read.
    // #18 .../searchBusinessInfo/typecode/{type}/title/{key}/usercode/{userId}: documents of the
    // type whose title holds the key.
    private void businessInfo(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(BUSINESS_INFO.length()).split("/");
        if (parts.length == 5 && parts[0].equals("markBusinessInfo") && parts[1].equals("id")
                && parts[3].equals("usercode") && server.state().userById(parts[4]) != null) {
            for (JSONObject d : docs) {
                if (d.getString("id").substring(1).equals(parts[2])) {
                    readBy(parts[4]).add(d.getString("id"));
                    StandInServer.reply(ex, 200, new JSONObject().fluentPut("errorCode", "0"));
                    return;
                }
            }
            StandInServer.reply(ex, 200, new JSONObject().fluentPut("errorCode", "1"));
        } else if (parts.length == 7 && parts[0].equals("searchBusinessInfo") && parts[1].equals("typecode")
                && parts[3].equals("title") && parts[5].equals("usercode")) {
            JSONArray data = new JSONArray();
            for (JSONObject d : docsOfType(parts[2], parts[4])) {
                data.add(item(d, parts[6]));
            }
            StandInServer.reply(ex, 200, new JSONObject().fluentPut("data", data));
        } else {
            StandInServer.reply(ex, 404, StandInServer.message("not found"));
        }
    }

    // #20 SOAP createSSOToken(user, app_key): the reply's createSSOTokenReturn text is an XML
    // document holding <token> for a known OA user and app key, or <error>.
    private void oaSso(HttpExchange ex) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(StandInServer.body(ex)));
        String user = text(request, "user");
        String appKey = text(request, "app_key");
        String result;
        if (user != null && oaAppKeys.contains(appKey) && userByOaName(user) != null) {
            String token = UUID.randomUUID().toString().replace("-", "");
            ssoTokens.put(token, user);
            result = "<result><token>" + token + "</token></result>";
        } else {
            result = "<result><error>invalid user or app key</error></result>";
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soapenv:Body><ns1:createSSOTokenResponse xmlns:ns1=\"http://DefaultNamespace\""
                + " soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<createSSOTokenReturn xsi:type=\"xsd:string\">" + escape(result) + "</createSSOTokenReturn>"
                + "</ns1:createSSOTokenResponse></soapenv:Body></soapenv:Envelope>";
        text(ex, 200, "text/xml; charset=utf-8", envelope);
    }

    // #21 MainServer?cmd=login&user=&ssotoken=&MsgId=: the OA message page when the token was
    // issued to that user, else a login failure page.
    private void oaPortal(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        String user = q.get("user");
        if (user == null || !user.equals(ssoTokens.get(q.getOrDefault("ssotoken", "")))) {
            html(ex, 403, "登录失败", "单点登录令牌无效");
            return;
        }
        for (JSONObject d : docs) {
            if (d.getString("id").equals("8" + q.get("MsgId"))) {
                html(ex, 200, d.getString("title"), d.getString("content"));
                return;
            }
        }
        html(ex, 404, "Not found", "");
    }

    // CHANNEL_PORTAL: the portal page of the web module and the portal tab, a title and links to
    // each document's page (#19) and each attachment (#43).
    private void portal(HttpExchange ex) throws IOException {
        String title = escape(server.state().company.getString("name"));
        StringBuilder page = new StringBuilder("<html><head><title>" + title + "</title></head><body><h2>" + title + "</h2><ul>");
        for (JSONObject d : docs) {
            page.append("<li><a href=\"" + DOC_VIEW + "?id=" + d.getString("id") + "\">" + escape(d.getString("title")) + "</a></li>");
        }
        for (String name : WebCalls.attachmentNames(server)) {
            page.append("<li><a href=\"" + WebCalls.ATTACHMENT + name + "\">" + escape(name) + "</a></li>");
        }
        text(ex, 200, "text/html; charset=utf-8", page.append("</ul></body></html>").toString());
    }

    // ---- Helpers ----

    /** The documents of a type, newest first; with a key, only those whose title holds it. */
    private List<JSONObject> docsOfType(String typeCode, String key) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : docs) {
            if (d.getString("typecode").equals(typeCode) && (key == null || d.getString("title").contains(key))) {
                list.add(d);
            }
        }
        return list;
    }

    /** A document as the lists send it, with the user's read state. */
    private JSONObject item(JSONObject d, String userId) {
        String id = d.getString("id");
        return new JSONObject(true).fluentPut("id", id).fluentPut("title", d.getString("title"))
                .fluentPut("pushDate", d.getString("pushDate")).fluentPut("url", "?id=" + id)
                .fluentPut("username", d.getString("username"))
                .fluentPut("readStatus", readBy(userId).contains(id) ? "read" : "unread");
    }

    private Set<String> readBy(String userId) {
        return read.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
    }

    private JSONObject userByOaName(String name) {
        for (JSONObject u : server.state().users) {
            if (name.equals(u.getString("change_user_name"))) {
                return u;
            }
        }
        return null;
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        text(ex, status, "text/html; charset=utf-8", "<html><head><title>" + escape(title) + "</title></head><body><h2>"
                + escape(title) + "</h2><p>" + escape(body) + "</p></body></html>");
    }

    private static void text(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
