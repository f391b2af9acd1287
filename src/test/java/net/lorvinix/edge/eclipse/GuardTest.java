package net.lorvinix.edge.eclipse;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class GuardTest {

    @Test
    public void apiPathPanel() {
        assertTrue(Guard.apiPath("/api/me"));
        assertTrue(Guard.apiPath("/api/me?x=1"));
        assertTrue(Guard.apiPath("/api/projects/abc/policy"));
        assertTrue(Guard.apiPath("/api/groups/3/members/a.b@c"));
        // not on the panel, or not a string
        assertFalse(Guard.apiPath("/api/me/"));
        assertFalse(Guard.apiPath("/api/projects/12/extra"));
        assertFalse(Guard.apiPath(null));
        assertFalse(Guard.apiPath(5));
    }

    @Test
    public void apiPathRefusals() {
        // each would match [^/]+ of the panel without the gate
        assertFalse(Guard.apiPath("/api/projects/../policy"));
        assertFalse(Guard.apiPath("/api/projects/%2e%2E/policy"));
        assertFalse(Guard.apiPath("/api/projects/a%2Fb/policy"));
        assertFalse(Guard.apiPath("/api/projects/a%5cb/policy"));
        assertFalse(Guard.apiPath("/api/projects/a b/policy"));
        assertFalse(Guard.apiPath("/api/projects/a\u00a0b/policy"));
        assertFalse(Guard.apiPath("/api/projects/a\\b/policy"));
        assertFalse(Guard.apiPath("/api/projects/a#b/policy"));
        assertFalse(Guard.apiPath("/api/me?a b"));
        assertFalse(Guard.apiPath("/api/projects/" + "a".repeat(4090) + "/policy"));
    }

    @Test
    public void apiRequestByMethod() {
        assertTrue(Guard.apiRequest("DELETE", "/api/me"));
        assertTrue(Guard.apiRequest("GET", "/api/sandboxes?x=1"));
        assertTrue(Guard.apiRequest("DELETE", "/api/sandboxes/ab-1/browser"));
        assertTrue(Guard.apiRequest("PUT", "/api/code-envs/builtins/py3.11"));
        assertFalse(Guard.apiRequest("POST", "/api/sandboxes"));
        assertFalse(Guard.apiRequest("GET", "/api/sandboxes/ab-1"));
        assertFalse(Guard.apiRequest("PUT", "/api/code-envs/builtins/.."));
        // unknown or lower-case verb, non-string path
        assertFalse(Guard.apiRequest("HEAD", "/api/me"));
        assertFalse(Guard.apiRequest("get", "/api/sandboxes"));
        assertFalse(Guard.apiRequest(null, "/api/me"));
        assertFalse(Guard.apiRequest("GET", 1));
    }

    @Test
    public void scrub() {
        assertEquals("{\"a\":{\"b\":[{\"k\":2}]},\"tokens\":4}", Guard.scrub(
                "{\"Token\":\"x\",\"a\":{\"session\":1,\"b\":[{\"set-cookie\":\"c\",\"k\":2}]},\"cookie\":3,\"tokens\":4}"));
        // as deep as the parser goes
        assertEquals("{\"a\":{\"b\":{\"c\":{\"d\":{\"e\":1}}}}}",
                Guard.scrub("{\"a\":{\"b\":{\"c\":{\"d\":{\"token\":\"x\",\"e\":1}}}}}"));
        assertNull(Guard.scrub("{\"token\": "));
        // no secret key: returned as is, even unparsable
        assertEquals("not { json", Guard.scrub("not { json"));
    }

    @Test
    public void multipart() {
        Guard.Multipart m = Guard.multipart(List.of(
                Map.of("name", "t\"i\r\ntle", "value", "안녕"),
                Map.of("name", "f", "file", "a\".png", "base64", "aGk=", "type", "image/png"),
                Map.of("name", "g", "base64", "AAE=", "type", "text/plain; x"),
                Map.of("value", "no name"), "not a map"));
        String b = m.type.substring(m.type.indexOf("boundary=") + 9);
        assertTrue(m.type.startsWith("multipart/form-data; boundary=----edge"));
        String body = new String(m.body, StandardCharsets.UTF_8);
        assertEquals("--" + b + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n안녕\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\nhi\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"g\"; filename=\"file\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\u0000\u0001\r\n"
                + "--" + b + "--\r\n", body);
    }

    @Test
    public void saveName() {
        assertEquals("passwd", Guard.saveName("../../etc/passwd"));
        assertEquals("a.txt", Guard.saveName("C:\\x\\a.txt"));
        assertEquals("a_b_c______.txt", Guard.saveName("a:b*c?\"<>|\u0001.txt"));
        assertEquals(200, Guard.saveName("x".repeat(250)).length());
        assertEquals("file", Guard.saveName(null));
        assertEquals("file", Guard.saveName("dir/"));
        assertEquals("file", Guard.saveName("a/.."));
    }
}
