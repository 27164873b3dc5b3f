/*
 * Runs JavelinOntologyAdapter on the shipped settings and checks its expansion results. setUp
 * builds the shared instance and tearDown destroys it, so each test starts from a newly loaded
 * adapter and may change it. The helpers scores and weights turn Term lists and name-number pairs
 * into maps, so expected weights compare with assertEquals in any order.
 */
package edu.cmu.lti.javelin.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.cmu.lti.util.Properties;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.didion.jwnl.JWNL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the adapter on the shipped configuration, conf/semqa.properties, as
 * main() loads it.
 */
public class JavelinOntologyAdapterTest {
  private static final String CONFIGURATION = "conf/semqa.properties";

  private JavelinOntologyAdapter adapter;

  @Before
  public void setUp() throws Exception {
    // initialize must run before getInstance, which returns null while no instance exists.
    JavelinOntologyAdapter.initialize(shippedProperties());
    adapter = JavelinOntologyAdapter.getInstance();
  }

  @After
  public void tearDown() {
    // Without destroy the next initialize would be ignored, since it does nothing while an
    // instance exists, and one test's changes would leak into the next.
    JavelinOntologyAdapter.destroy();
  }

  private static Properties shippedProperties() throws Exception {
    Properties properties = new Properties();
    // The path is relative to the working directory, so the tests must run from the project root.
    FileInputStream stream = new FileInputStream(CONFIGURATION);
    properties.load(stream);
    stream.close();
    return properties;
  }

  private static Map<String, Double> scores(List<Term> terms) {
    Map<String, Double> result = new HashMap<String, Double>();
    for (Term term : terms)
      result.put(term.getText(), term.getScore());
    return result;
  }

  private static Map<String, Double> weights(Object... pairs) {
    Map<String, Double> result = new HashMap<String, Double>();
    // Takes alternating names and numbers: weights("vehicle", 100, "car", 50) gives
    // {vehicle=100.0, car=50.0}; an odd count fails on pairs[i + 1].
    for (int i = 0; i < pairs.length; i += 2)
      result.put((String) pairs[i], ((Number) pairs[i + 1]).doubleValue());
    return result;
  }

  private List<Predicate> buy() {
    // Arguments are the target, ARG0, ARG1, ARG2 and the focus role, in the order main's usage
    // message asks for.
    return adapter.testPredicate("buy", "customer", "vehicle", "store", "ARG0");
  }

  @Test
  public void mainPrintsEveryExpandedPredicate() throws Exception {
    // main reads the configuration path from this system property, not from its arguments.
    System.setProperty("semqa.configuration", CONFIGURATION);
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      // The string "null" for arg2 is read as no argument, which is why no store appears in the
      // output.
      JavelinOntologyAdapter.main(
          new String[] {"buy", "customer", "vehicle", "null", "ARG0"});
    } finally {
      System.setOut(out);
    }
    String printed = buffer.toString();
    assertTrue(printed, printed.startsWith("[buy:100.0 "));
    assertTrue(printed, printed.contains("  ( focus ARG0 )\n"));
    // ARG1 is marked "!" as required; its term is followed by its aliases in brackets and its
    // types in braces.
    assertTrue(printed, printed.contains("  (! ARG1 \n    (types {vehicle=100.0})\n"
        + "    (terms vehicle:100.0 [car:50.0 truck:50.0 sedan:25.0 ] {vehicle=100.0} )\n  )\n"));
    assertTrue(printed, printed.contains("[sell:90.0 transfer:72.0\n  ( focus ARG2 )\n"));
    assertFalse(printed, printed.contains("store"));
    // Each predicate starts with its target in square brackets, so splitting on a newline before
    // "[" counts buy and sell as two.
    assertEquals(2, printed.split("\n\\[").length);
  }

  @Test
  public void prettyPredicateMarksOptionalArgumentsAndNoFocus() {
    List<Predicate> predicates =
        adapter.testPredicate("buy", null, null, "store", null);
    String printed = adapter.prettyPredicate(predicates.get(0));
    assertTrue(printed, printed.endsWith("\n  ( focus null )\n  (? ARG2 \n"
        + "    (types null)\n    (terms store:0.0 [] null )\n  )\n]"));
  }

  /** Runs main() in its own JVM, since it exits on an error. */
  private static String runMain(String configuration, String... args)
      throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"),
        "-Dsemqa.configuration=" + configuration,
        JavelinOntologyAdapter.class.getName()));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).start();
    // All of stdout is read before waitFor, so the child cannot block on a full output pipe.
    String printed = new String(process.getInputStream().readAllBytes());
    // Both error paths are expected to exit with status 255; the printed text is what the caller
    // checks.
    assertEquals(printed, 255, process.waitFor());
    return printed;
  }

  @Test
  public void mainExitsWithUsageOrLoadFailure() throws Exception {
    assertTrue(runMain(CONFIGURATION, "buy", "customer").startsWith(
        "please specify a target, arg0, arg1, arg2 and focus."));
    // A configuration file that cannot be opened prints exactly this line.
    assertEquals("Failed to load semqa.configuration: conf/missing.properties\n",
        runMain("conf/missing.properties", "buy", "null", "null", "null", "null"));
  }

  @Test
  public void initializeNeedsEveryKeyAndRunsOnceUntilDestroy() throws Exception {
    Properties incomplete = shippedProperties();
    incomplete.remove("edu.cmu.lti.javelin.qa.JavelinOntologyAdapter.costs");
    // The instance from setUp still exists, so this call is ignored and the missing costs key goes
    // unnoticed.
    JavelinOntologyAdapter.initialize(incomplete);
    assertSame(adapter, JavelinOntologyAdapter.getInstance());

    JavelinOntologyAdapter.destroy();
    assertNull(JavelinOntologyAdapter.getInstance());
    try {
      // Once no instance exists, initialize checks the keys and throws naming the missing one,
      // leaving no instance behind.
      JavelinOntologyAdapter.initialize(incomplete);
      fail("a missing key must throw");
    } catch (RuntimeException e) {
      assertEquals("Required argument "
          + "'edu.cmu.lti.javelin.qa.JavelinOntologyAdapter.costs' is undefined",
          e.getMessage());
    }
    assertNull(JavelinOntologyAdapter.getInstance());
  }

  @Test
  public void isARelationsFillTheSubtypeInverse() {
    // The expected weights halve at each step down, 100 for vehicle, 50 for car and truck, 25 for
    // sedan, and the seed stays in the result.
    assertEquals(weights("vehicle", 100, "car", 50, "truck", 50, "sedan", 25),
        adapter.expandMapTransitive(weights("vehicle", 100), "subtype"));
  }

  @Test
  public void firstResultExpandsTheTargetAndKeepsArguments() {
    Predicate first = buy().get(0);
    Term target = first.getTarget();
    assertEquals("buy", target.getText());
    assertEquals(100.0, target.getScore(), 0);
    assertEquals(100.0, first.getPriority(), 0);
    // is-a costs multiply along buy -> acquire -> get; win, a subtype of
    // acquire, takes the highest weight over the seeds acquire and get.
    assertEquals(weights("acquire", 80, "get", 64, "purchase", 90, "win", 40),
        scores(target.getAliases()));
    assertEquals(3, first.getArguments().size());
    // The focus is the same object as ARG0 in the list, not a copy.
    assertSame(first.getArguments().get(0), first.getFocus());
    assertEquals("ARG0", first.getFocus().getRole());
  }

  @Test
  public void inverseVariantRemapsRolesAndFocus() {
    List<Predicate> predicates = buy();
    assertEquals(2, predicates.size());
    Predicate inverse = predicates.get(1);
    assertEquals("sell", inverse.getTarget().getText());
    // sell is 90 and its alias transfer is 72, which is 90 times 0.8, the same factor that takes
    // buy at 100 to acquire at 80.
    assertEquals(90.0, inverse.getPriority(), 0);
    assertEquals(weights("transfer", 72), scores(inverse.getTarget().getAliases()));

    Map<String, String> roles = new HashMap<String, String>();
    for (Argument argument : inverse.getArguments())
      roles.put(argument.getRole(), argument.getTerms().get(0).getText());
    Map<String, String> expected = new HashMap<String, String>();
    // ARG0 and ARG2 swap while ARG1 stays; the focus follows customer from ARG0 to ARG2.
    expected.put("ARG0", "store");
    expected.put("ARG1", "vehicle");
    expected.put("ARG2", "customer");
    assertEquals(expected, roles);
    assertEquals("ARG2", inverse.getFocus().getRole());
    assertEquals("customer", inverse.getFocus().getTerms().get(0).getText());
    // The first predicate's focus is unchanged, so the remapping works on copies of the arguments,
    // not on the originals.
    assertEquals("ARG0", predicates.get(0).getFocus().getRole());

    // Without an inverse edge cost the inverse keeps its variant's weight.
    adapter.edgeCost.remove("inverse");
    assertEquals(100.0, buy().get(1).getPriority(), 0);
  }

  @Test
  public void argumentsAreTypedBySubtypesAndParents() {
    List<Argument> arguments = buy().get(0).getArguments();
    Argument customer = arguments.get(0);
    Argument vehicle = arguments.get(1);
    Argument store = arguments.get(2);

    Term vehicleTerm = vehicle.getTerms().get(0);
    // The vehicle term's aliases are its subtypes, with the weights expandMapTransitive gives
    // minus the seed itself.
    assertEquals(weights("car", 50, "truck", 50, "sedan", 25),
        scores(vehicleTerm.getAliases()));
    assertEquals(weights("vehicle", 100), vehicle.getTypes());
    assertEquals(100.0, vehicleTerm.getScore(), 0);
    assertTrue(vehicle.isRequired());

    assertEquals(weights("person", 100), customer.getTypes());
    // The same person type map is set on both the argument and its term.
    assertEquals(weights("person", 100), customer.getTerms().get(0).getTypes());
    assertTrue(customer.isRequired());

    assertEquals(0.0, store.getTerms().get(0).getScore(), 0);
    assertFalse(store.isRequired());
    assertNull(store.getTypes());
  }

  @Test
  public void parentsAndChildrenFollowTheRelations() {
    assertTrue(adapter.hasParent("sedan"));
    assertFalse(adapter.hasParent("vehicle"));
    assertTrue(adapter.hasChildren("vehicle", "subtype"));
    assertFalse(adapter.hasChildren("sedan", "subtype"));
    assertFalse(adapter.hasChildren("vehicle", "no-such-relation"));
  }

  @Test
  public void inflectedTargetIsExpandedAsItsLemma() {
    List<Predicate> predicates =
        adapter.testPredicate("bought", "customer", null, null, null);
    // The inflected form is replaced by its lemma before expansion, so the aliases and the inverse
    // match those of buy.
    assertEquals("buy", predicates.get(0).getTarget().getText());
    assertEquals(weights("acquire", 80, "get", 64, "purchase", 90, "win", 40),
        scores(predicates.get(0).getTarget().getAliases()));
    assertEquals("sell", predicates.get(1).getTarget().getText());
    // a word WordNet has no verb for keeps its text
    predicates = adapter.testPredicate("xyzzy", null, null, null, null);
    assertEquals("xyzzy", predicates.get(0).getTarget().getText());
  }

  @Test
  public void lookupNounFindsTheIndexWord() {
    assertEquals("goose", adapter.lookupNoun("geese").getLemma());
    assertNull(adapter.lookupNoun("quickly"));
    // Shutting down JWNL removes the dictionary, so the next lookup throws, with the word quoted
    // in its message.
    JWNL.shutdown();
    try {
      adapter.lookupNoun("geese");
      fail("a lookup without a dictionary must throw");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("\"geese\""));
    }
  }
}
