package edu.cmu.lti.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks filterProperties on three keys, two under "a.b." and one under "a.c.", once stripping the
 * prefix and once keeping it; "a.c.ontology" must be left out both times, giving size 2.
 */
public class PropertiesTest {
  @Test
  public void filterPropertiesKeepsPrefixedKeys() {
    Properties properties = new Properties();
    properties.setProperty("a.b.ontology", "o.xml");
    properties.setProperty("a.b.costs", "c.xml");
    properties.setProperty("a.c.ontology", "x.xml");

    Properties stripped = properties.filterProperties("a.b.", true);
    assertEquals(2, stripped.size());
    assertEquals("o.xml", stripped.getProperty("ontology"));
    assertEquals("c.xml", stripped.getProperty("costs"));

    Properties kept = properties.filterProperties("a.b.", false);
    assertEquals(2, kept.size());
    assertEquals("o.xml", kept.getProperty("a.b.ontology"));
  }
}
