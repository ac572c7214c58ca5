/*
 * Checks IPv4Utils parsing of "address" and "address/prefix" entries, and longest-prefix lookup in
 * IPv4Tree.
 */
package com.zalnetra.control.firewall.common.control.ipv4;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class IPv4RulesTest {

    @Test
    public void malformedEntriesGiveNoMatcher() {
        // Each entry breaks one rule: a missing or empty octet, an octet over 255 or not a number,
        // an empty or non-numeric prefix length, or a prefix length outside 0 to 32.
        for (String entry : new String[] { "", "10.1.2", "10.1.2.", "10..2.3", "10.1.2.256", "10.1.2.x", "10.1.2.3/", "10.1.2.3/x", "10.1.2.3/33", "10.1.2.3/-1" }) {
            assertNull(entry, IPv4Utils.createMatcher(entry));
        }
    }

    @Test
    public void entriesAreMaskedToTheirPrefix() {
        // With /12 only the top 12 bits stay. 10 fills the first 8 bits and the top 4 bits of 1
        // are zero, which gives 10.0.0.0.
        IPv4Matcher m = IPv4Utils.createMatcher("10.1.2.3/12");
        assertEquals("10.0.0.0", IPv4Utils.formatDotAddress(m.getAddress()));
        assertEquals(12, m.getLength());
        // Without a prefix the length is 32. A first octet of 255 sets the sign bit of the int
        // address and still formats back unchanged.
        m = IPv4Utils.createMatcher("255.1.2.3");
        assertEquals("255.1.2.3", IPv4Utils.formatDotAddress(m.getAddress()));
        assertEquals(32, m.getLength());
        // /0 keeps no bits, so the address becomes 0.
        assertEquals(0, IPv4Utils.createMatcher("10.1.2.3/0").getAddress());
    }

    @Test
    public void treeFindsTheLongestCoveringPrefix() {
        IPv4Tree tree = new IPv4Tree();
        tree.add(IPv4Utils.parseDotAddress("10.0.0.0"), 8, 1);
        tree.add(IPv4Utils.parseDotAddress("10.1.2.99"), 24, 2);
        tree.add(IPv4Utils.parseDotAddress("10.1.3.0"), 24, 4);
        assertEquals(2, tree.find(IPv4Utils.parseDotAddress("10.1.2.7")).getValue());
        assertEquals(4, tree.find(IPv4Utils.parseDotAddress("10.1.3.7")).getValue());
        // 10.1.0.0/23 only branches between the two /24s, so the /8 answers for the rest of it
        assertEquals(1, tree.find(IPv4Utils.parseDotAddress("10.1.0.1")).getValue());
        // An address that no prefix covers gives null.
        assertNull(tree.find(IPv4Utils.parseDotAddress("11.0.0.1")));
    }

    @Test
    public void anAddressUnderABranchNodeButNoChildFindsTheCoveringPrefix() {
        IPv4Tree tree = new IPv4Tree();
        tree.add(IPv4Utils.parseDotAddress("10.0.0.0"), 8, 1);
        tree.add(IPv4Utils.parseDotAddress("10.1.0.0"), 24, 2);
        tree.add(IPv4Utils.parseDotAddress("10.1.3.0"), 24, 4);
        // 10.1.0.0/22 only branches between the two /24s; 10.1.1.1 lies in it but in neither
        assertEquals(1, tree.find(IPv4Utils.parseDotAddress("10.1.1.1")).getValue());
    }
}
