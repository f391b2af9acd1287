/*
 * Checks Edge.newer(a, b), true only when b is a later version than a: parts compare as numbers,
 * so 1.10 beats 1.9, and a leading v is ignored on either side.
 */
package net.lorvinix.edge.eclipse;

import static org.junit.Assert.*;

import org.junit.Test;

public class EdgeTest {

    @Test
    public void newer() {
        assertTrue(Edge.newer("1.2.3", "1.2.4"));
        assertFalse(Edge.newer("1.2.4", "1.2.3"));
        assertTrue(Edge.newer("1.9", "1.10"));
        assertTrue(Edge.newer("1.2.3.4", "1.2.3.5"));
        // 1.2.0 does not count as newer than 1.2.
        assertFalse(Edge.newer("1.2", "1.2.0"));
        assertTrue(Edge.newer("v1.2.3", "1.2.4"));
        assertTrue(Edge.newer("1.2.3", "v1.3"));
        // a pre-release is older than its release
        assertTrue(Edge.newer("1.2.3-rc1", "1.2.3"));
        assertFalse(Edge.newer("1.2.3", "1.2.3-rc1"));
        assertFalse(Edge.newer("1.2.3-a", "1.2.3-b"));
        // unparsable
        assertFalse(Edge.newer("1.2.x", "1.3"));
        assertFalse(Edge.newer("1.2", "abc"));
        assertFalse(Edge.newer(null, "1.0"));
    }
}
