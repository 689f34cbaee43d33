/*
 * Stand-in for the app's exam server (the PHP back end at Form1.URLServer), which can't be had
 * here. A small working replacement written from the app's own calls: it keeps the test's files
 * in a data folder and serves them on 127.0.0.1. Subjects and questions come from baza.txt.
 *
 *   java stubs/examserver/ExamServer.java <port> <data-folder> [question-bank]
 *
 * The app finds it through Form1.URLServer = "http://127.0.0.1:<port>/".
 */
package examserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExamServer {
    static final String NO_ANSWERS = "Još nema odgovora.";   // R.string.f7_s11
    static final String TIME_OUT = "Vrijeme je isteklo";     // R.string.f2_s1

    final File data;
    final Map<String, String> subjects = new LinkedHashMap<>();
    final Map<String, String[]> questions = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]),
                new File(args.length > 2 ? args[2] : "stubs/examserver/baza.txt"));
        System.out.println("Exam server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, File data, File bank) throws IOException {
        ExamServer exam = new ExamServer(data, bank);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exam::handle);
        server.start();
        return server;
    }

    ExamServer(File data, File bank) throws IOException {
        this.data = data;
        data.mkdirs();
        for (String line : Files.readAllLines(bank.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("P")) subjects.put(f[1], f[2]);
            else if (f[0].equals("Q")) questions.put(f[1], f);
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String body;
        synchronized (this) {
            switch (name) {
                case "getpredmeti.php": body = predmeti(); break;
                case "getpitanja.php": body = pitanja(p.get("PredmetID"), p.get("TipPitanja")); break;
                case "gentest.php": body = gentest(p); break;
                case "odg.php": body = odg(p.get("datoteka"), p.get("text"), p.get("mode")); break;
                case "rez.php": body = rez(p.get("mode"), p.get("PIN")); break;
                case "savefiles.php": body = savefiles(); break;
                default:
                    File f = new File(data, name);
                    if (name.contains("/") || !f.isFile()) {
                        send(ex, 404, "Not found");
                        return;
                    }
                    body = read(f);
            }
        }
        send(ex, 200, body);
    }

    static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null || query.isEmpty()) return p;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String type = ex.getRequestURI().getPath().endsWith(".txt") ? "text/plain" : "text/html";
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String read(File f) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void write(File f, String text, boolean append) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    String predmeti() {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : subjects.entrySet())
            s.append(s.length() == 0 ? "" : ";").append(e.getKey()).append(';').append(e.getValue());
        return "<Predmeti>" + s + "</Predmeti>";
    }

    String pitanja(String subject, String type) {
        StringBuilder s = new StringBuilder();
        for (String[] q : questions.values())
            if (q[2].equals(subject) && q[3].equals(type))
                s.append(s.length() == 0 ? "" : ";").append(q[1]).append(';').append(q[4]);
        return "<Pitanja>" + s + "</Pitanja>";
    }

    /** questions{PIN}.txt for the app, solutions{PIN}.html for the teacher, an empty answers file. */
    String gentest(Map<String, String> p) throws IOException {
        String pin = p.get("PIN");
        List<String[]> chosen = new ArrayList<>();
        for (String id : p.get("PitanjaIDs").split(";"))
            if (questions.containsKey(id)) chosen.add(questions.get(id));
        StringBuilder txt = new StringBuilder(String.join("~", p.get("VrstaIgre"), p.get("Mixed"),
                Integer.toString(chosen.size()), p.get("Vrijeme"), p.get("Jokeri")) + "~");
        StringBuilder html = new StringBuilder("<h3>Rješenja</h3><ol>");
        for (String[] q : chosen) {
            boolean offered = q[3].equals("1");
            txt.append(q[4]).append('~').append(q[5].isEmpty() ? "-" : q[5]).append('~');
            for (int i = 0; i < 4; i++) txt.append(offered ? q[6 + i] : "-").append('~');
            txt.append(offered ? q[10] : "0").append('~');
            String answer = offered ? "ABCD".charAt(Integer.parseInt(q[10]) - 1) + ") " + q[5 + Integer.parseInt(q[10])] : q[6];
            html.append("<li><b>").append(esc(q[4])).append("</b><br>Odgovor: ").append(esc(answer))
                    .append("<br><i>").append(esc(q[offered ? 11 : 7])).append("</i></li>");
        }
        write(new File(data, "questions" + pin + ".txt"), txt.toString(), false);
        write(new File(data, "solutions" + pin + ".html"), html + "</ol>", false);
        write(new File(data, "answers" + pin + ".txt"), "", false);
        return "OK";
    }

    /** The app sends spaces as '_'; mode w replaces the file, mode a adds a line. */
    String odg(String file, String text, String mode) throws IOException {
        text = text.replace('_', ' ');
        boolean append = "a".equals(mode);
        write(new File(data, new File(file).getName()), append ? text + "\n" : text, append);
        return "OK";
    }

    String rez(String mode, String pin) throws IOException {
        String answers = read(new File(data, "answers" + pin + ".txt")).trim();
        if (answers.isEmpty()) return NO_ANSWERS;
        String head = "<html><head><meta charset=\"utf-8\"></head><body style=\"font-family:arial\">";
        if ("2".equals(mode))
            return head + "<h2>" + (answers.contains(TIME_OUT) ? TIME_OUT : "Pobjednik: " + esc(answers)) + "</h2></body></html>";
        StringBuilder s = new StringBuilder(head + "<table border=\"1\" style=\"border-collapse:collapse\">");
        s.append("<tr style=\"background-color:lightblue\"><th>Učenik</th>");
        if ("3".equals(mode)) {
            List<String> t = new ArrayList<>();
            for (String token : read(new File(data, "questions" + pin + ".txt")).split("~"))
                if (!token.isEmpty()) t.add(token);
            for (int i = 5; i + 6 < t.size(); i += 7) s.append("<th>").append(esc(t.get(i))).append("</th>");
            s.append("</tr>");
            for (String line : answers.split("\n")) {
                String[] f = line.split("~");
                s.append("<tr>");
                for (String cell : f) s.append("<td>").append(esc(cell)).append("</td>");
                s.append("</tr>");
            }
        } else {
            String[] lines = answers.split("\n");
            int n = 0;
            for (String line : lines) n = Math.max(n, line.length() - line.lastIndexOf(';') - 1);
            for (int i = 1; i <= n; i++) s.append("<th>").append(i).append("</th>");
            s.append("<th>%</th></tr>");
            for (String line : lines) {
                int semi = line.lastIndexOf(';');
                String marks = line.substring(semi + 1);
                s.append("<tr><td>").append(esc(line.substring(0, semi))).append("</td>");
                int right = 0;
                for (char c : marks.toCharArray()) {
                    right += c == '1' ? 1 : 0;
                    s.append("<td style=\"").append(c == '1' ? "background-color:green; color:white;" : "background-color:red; color:white;")
                            .append("\">").append(c).append("</td>");
                }
                s.append(String.format("<td>%.2f %%</td></tr>", marks.isEmpty() ? 0.0 : right * 100.0 / marks.length()));
            }
        }
        return s + "</table></body></html>";
    }

    /** Ends the test: its live files go to a dated archive folder, so nobody can join it any more. */
    String savefiles() throws IOException {
        File archive = new File(data, "arhiva_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));
        archive.mkdirs();
        File[] live = data.listFiles((dir, n) -> n.matches("(questions|answers)\\d+\\.txt|solutions\\d+\\.html"));
        for (File f : live) Files.move(f.toPath(), new File(archive, f.getName()).toPath());
        return "OK";
    }
}
