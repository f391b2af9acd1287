/*
 * The rules and error paths the jobs rest on, inside the workbench; runs after JobsIT, with its
 * login, runner and downloaded executable.
 */
package net.lorvinix.edge.eclipse;

import static net.lorvinix.edge.eclipse.Ide.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesIT {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before the tests; the server value restored at the end of
        // serverUrlFollowsTheHttpRule comes from the same static import of Ide.
        setUp();
    }

    @After
    public void close() {
        // Closes dialogs after every test, so one that a failed assertion left open does not stand
        // in front of the next test's answer calls.
        closeDialogs();
    }

    @Test
    public void serverUrlFollowsTheHttpRule() {
        // Plain http gives null until INSECURE is set, a trailing slash is trimmed, and https with
        // a port passes; a path or a non-http scheme gives null.
        try {
            Settings.putServer("http://example.com/");
            assertNull(Settings.serverUrl());
            Settings.putBool(Settings.INSECURE, true);
            assertEquals("http://example.com", Settings.serverUrl());
            // INSECURE goes back off before the later cases, so http to [::1] passing here shows a
            // loopback exception rather than the flag.
            Settings.putBool(Settings.INSECURE, false);
            Settings.putServer("https://example.com:8443/");
            assertEquals("https://example.com:8443", Settings.serverUrl());
            Settings.putServer("http://[::1]:8080");
            assertEquals("http://[::1]:8080", Settings.serverUrl());
            Settings.putServer("https://example.com/app");
            assertNull(Settings.serverUrl());
            Settings.putServer("ftp://example.com");
            assertNull(Settings.serverUrl());
        } finally {
            Settings.putServer(server);
        }
    }

    @Test
    public void sessionBelongsToItsServer() {
        // The raw session is saved so the finally can put back the login the later tests use.
        Session.Data kept = Session.raw();
        try {
            Session.set(new Session.Data("https://example.com", "edge_session=x", "u", null, null));
            // get gives null when the stored session names another server, while raw still returns
            // it.
            assertNull(Session.get());
            assertNotNull(Session.raw());
            Session.set(new Session.Data(server, "edge_session=x", "u", null, null));
            assertEquals("edge_session=x", Session.get().cookie);
        } finally {
            Session.set(kept);
        }
    }

    @Test
    public void openFileRefusesWhatItMustNotOpen() throws Exception {
        // Edge.I is shared with other test classes, so its folder is put back in the finally.
        String kept = Edge.I.folder;
        Path dir = Files.createTempDirectory("folder");
        // The outside file is a sibling of the temp folder, so "../name" reaches it, and link.txt
        // inside the folder points to it.
        Path outside = Files.writeString(dir.resolveSibling(dir.getFileName() + ".txt"), "x");
        Files.createSymbolicLink(dir.resolve("link.txt"), outside);
        Files.write(dir.resolve("bin.dat"), new byte[] {1, 0, 2});
        // big.txt is all zero bytes yet expects the size message, so the size check must come
        // before the text check that rejects bin.dat.
        Files.write(dir.resolve("big.txt"), new byte[5 * 1024 * 1024 + 1]);
        try {
            // With no folder, the open is refused before the path is looked at.
            Edge.I.folder = null;
            send("type", "open", "path", "a.txt");
            answer("로컬로 연결한 프로젝트 폴더가 없어", "OK");
            Edge.I.folder = dir.toString();
            String[][] cases = {
                {"//host/share/a.txt", "네트워크·장치 경로는 열지 않습니다"},
                {"../" + outside.getFileName(), "프로젝트 폴더 밖의 파일은 열지 않습니다"},
                {outside.toString(), "프로젝트 폴더 밖의 파일은 열지 않습니다"},
                {"link.txt", "프로젝트 폴더 밖의 파일은 열지 않습니다"},
                {"missing.txt", "프로젝트 폴더에 그 파일이 없습니다"},
                {"bin.dat", "글 파일이 아니라 열지 않습니다"},
                {"big.txt", "너무 커서 편집기에서 열지 않습니다"}};
            for (String[] c : cases) {
                send("type", "open", "path", c[0], "line", 1);
                answer(c[1], "OK");
            }
        } finally {
            Edge.I.folder = kept;
        }
    }

    @Test
    public void findExeRunsOnlyAnUnchangedDownload() throws Exception {
        // This is the executable downloaded earlier, kept in the plugin's state location.
        Path bin = Activator.getDefault().getStateLocation().toFile().toPath().resolve("bin/edge");
        byte[] good = Files.readAllBytes(bin);
        // The runner is detached and waited out first, so the file is not in use while it is
        // altered.
        command("net.lorvinix.edge.detach");
        waitFor("러너 끝", () -> Edge.I.runnerId == null);
        try {
            // Appending any bytes makes the file differ from the download; reconnect must refuse
            // it and leave the note set.
            Files.write(bin, "#!/bin/sh\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
            command("net.lorvinix.edge.reconnect");
            answer("다운로드해 둔 실행 파일 edge 가 다운로드할 때와 달라", "OK");
            waitFor("쓰지 않음", () -> "실행 파일을 사용할 수 없어 연결하지 않았습니다.".equals(Edge.I.note));
            // A configured executable path that does not exist is reported and leaves the state
            // off.
            Settings.put(Settings.EXECUTABLE, "/nonexistent/edge");
            command("net.lorvinix.edge.reconnect");
            answer("설정한 실행 파일이 없습니다: /nonexistent/edge", "OK");
            assertEquals("off", Edge.I.state);
        } finally {
            // Clearing the setting and restoring the bytes lets the reconnect below reach on again
            // for the classes that follow.
            Settings.put(Settings.EXECUTABLE, "");
            Files.write(bin, good);
        }
        command("net.lorvinix.edge.reconnect");
        waitState("on");
    }

    @Test
    public void onRequestRefusesWhatThePanelDoesNot() {
        // A string id is answered with status 400 through a response message; waitFor polls
        // because the response arrives later.
        send("type", "request", "id", "x", "method", "GET", "path", "/api/me");
        waitFor("문자열 id 거절", () -> got("response").stream()
                .anyMatch(m -> "x".equals(m.get("id")) && Long.valueOf(400).equals(m.get("status"))));
        assertEquals(400L, request("GET", "/api/me", "binary", true).get("status"));
        assertEquals(400L, request("DELETE", "/api/admin/reads").get("status"));
        // 404 rather than 400 shows this GET got past the check and the server answered it.
        Map<String, Object> passed = request("GET", "/api/admin/reads");
        assertEquals(404L, passed.get("status"));
    }
}
