package net.lorvinix.edge.eclipse;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {

    @Test
    public void txt() {
        // invisible characters and markup tokens become spaces
        assertEquals("a b c d  e  ", Util.txt("a\u200bb\u0000c[d]`e`\ufeff"));
        assertEquals("x y z", Util.txt("x\u3164y\udb40\udc01z"));
        assertEquals("한글 ok", Util.txt("한글 ok"));
        assertEquals("가나", Util.txt("가나다라", 2));
        assertEquals(300, Util.txt("a".repeat(400)).length());
        assertEquals("", Util.txt(null));
    }

    @Test
    public void ro() {
        assertEquals("로", Util.ro("서버"));
        assertEquals("로", Util.ro("파일"));
        assertEquals("으로", Util.ro("설정"));
        assertEquals("으로", Util.ro("힣"));
        assertEquals("로", Util.ro("abc"));
        assertEquals("로", Util.ro(""));
        assertEquals("로", Util.ro(null));
    }

    @Test
    public void isLoopbackHost() {
        assertTrue(Util.isLoopbackHost("localhost"));
        assertTrue(Util.isLoopbackHost("127.0.0.1"));
        assertTrue(Util.isLoopbackHost("[::1]"));
        assertFalse(Util.isLoopbackHost("127.0.0.2"));
        assertFalse(Util.isLoopbackHost("localhost.example"));
        assertFalse(Util.isLoopbackHost(null));
    }
}
