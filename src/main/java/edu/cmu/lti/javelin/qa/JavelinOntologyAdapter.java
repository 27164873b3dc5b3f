/*
 * Expands a semantic predicate into weighted variants using an ontology read from three XML files:
 * named binary relations, per-relation edge costs and role mappings called alternations. The
 * static initialize reads the file paths from prefixed properties, optionally sets up JWNL, and
 * builds the one shared instance that getInstance returns until destroy clears it. Expansion first
 * types the argument terms through subtype and is-a links, then lemmatizes the target verb with
 * WordNet. It then walks is-a, implied-by and subtype transitively, multiplying by the edge cost
 * at each hop, to collect weighted aliases for the target. When inverse relations exist, a second
 * predicate is built whose argument roles are renamed through the inverse alternation.
 */
package edu.cmu.lti.javelin.qa;

import edu.cmu.lti.util.Properties;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.didion.jwnl.JWNL;
import net.didion.jwnl.data.IndexWord;
import net.didion.jwnl.data.IndexWordSet;
import net.didion.jwnl.data.POS;
import net.didion.jwnl.dictionary.Dictionary;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the predicate-expansion component. A predicate is
 * expanded by looking up possible alternations in the data and returning a list
 * of predicates.
 * 
 * Call JavelinOntologyAdapter.initialize() with file resources specifying the
 * ontology, costs and alternations. After that, you can get an instance of the
 * adapter by calling JavelinOntologyAdapter.getInstance().
 */
public class JavelinOntologyAdapter {
  /**
   * Weight given to the root target and to typed argument terms, and the priority of the first
   * expanded predicate; transitive weights are products of it with edge costs, e.g. 100 times 0.5
   * for one hop.
   */
  private static final double priorityTermWeight = 100;

  /**
   * Score every argument term is reset to before typing; terms with neither subtypes nor is-a
   * parents keep it.
   */
  private static final double defaultTermWeight = 0;

  private static final Logger log =
      Logger.getLogger(JavelinOntologyAdapter.class);

  private static final String[] typesToSkip = {};

  /**
   * Shared instance; null until initialize succeeds and null again after destroy.
   */
  private static JavelinOntologyAdapter instance = null;

  /**
   * Does nothing when an instance already exists, so new properties take effect only after
   * destroy. Keys are read after filtering on the class name plus a dot, so the ontology path is
   * given as that prefix followed by ontology, and likewise for alternations, costs and the
   * optional jwnl. A missing required key raises a RuntimeException before any file is opened.
   */
  public static void initialize(Properties properties) throws Exception {
    if (instance != null)
      return;
    String prefix =
        new StringBuilder(JavelinOntologyAdapter.class.getName())
            .append(".").toString();
    properties = properties.filterProperties(prefix, true);

    String ontologyFile = properties.getProperty("ontology");
    if (ontologyFile == null)
      throw new RuntimeException(new StringBuilder("Required argument '")
          .append(prefix).append("ontology' is undefined").toString());

    String alternationsFile = properties.getProperty("alternations");
    if (alternationsFile == null)
      throw new RuntimeException(new StringBuilder("Required argument '")
          .append(prefix).append("alternations' is undefined").toString());

    String costsFile = properties.getProperty("costs");
    if (costsFile == null)
      throw new RuntimeException(new StringBuilder("Required argument '")
          .append(prefix).append("costs' is undefined").toString());

    // Optional: a library caller may have initialized JWNL itself.
    String jwnlFile = properties.getProperty("jwnl");
    // JWNL is set up from this file before the ontology is parsed; lemma lookup in expandPredicate
    // and lookupNoun both go through Dictionary.getInstance.
    if (jwnlFile != null) {
      try (FileInputStream jwnlStream = new FileInputStream(jwnlFile)) {
        JWNL.initialize(jwnlStream);
      }
    }

    // Assigned only after the constructor has parsed and loaded all three files, so any failure
    // leaves getInstance returning null.
    instance =
        new JavelinOntologyAdapter(ontologyFile, alternationsFile, costsFile);
  }

  /**
   * Only drops the reference; a later initialize builds a fresh instance from its own properties.
   */
  public static void destroy() {
    instance = null;
  }

  /**
   * Returns null before initialize or after destroy.
   */
  public static JavelinOntologyAdapter getInstance() {
    return instance;
  }

  // Data structures
  protected Map<String, Map<String, List<String>>> relationMaps;

  /**
   * Keyed by the name attribute of each mapping element; every other attribute becomes a
   * source-role to target-role pair. expandPredicate reads the entry named inverse.
   */
  protected Map<String, Map<String, String>> alternationMap;

  /**
   * Relation name to the factor applied per hop along that relation; a missing entry counts as
   * 1.0, so weights stay unchanged along it.
   */
  protected Map<String, Double> edgeCost;

  /**
   * Parses all three files before loading anything, then fills the maps in the order relations,
   * costs, alternations. A parse error, missing attribute or non-numeric weight ends in a
   * RuntimeException, so no half-built instance reaches initialize.
   */
  protected JavelinOntologyAdapter(String ontologyFile, String alternationsFile,
      String costsFile) {
    // relationMaps holds relation name, then key, then an ordered list of values without
    // duplicates; for is-a the values are a term's parents.
    relationMaps = new HashMap<String, Map<String, List<String>>>();
    alternationMap = new HashMap<String, Map<String, String>>();
    edgeCost = new HashMap<String, Double>();

    try {
      // Parse XML data files into DOM documents
      log.debug("Parsing xml data files");
      Document ontologyDocument;
      Document alternationsDocument;
      Document costsDocument;
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        factory.setIgnoringComments(true);
        factory.setIgnoringElementContentWhitespace(true);
        factory.setNamespaceAware(true);
        // do not resolve external entities in the data files
        factory.setFeature(
            "http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature(
            "http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = factory.newDocumentBuilder();
        ontologyDocument = db.parse(ontologyFile);
        alternationsDocument = db.parse(alternationsFile);
        costsDocument = db.parse(costsFile);
      } catch (Exception e) {
        throw new RuntimeException("Failed to parse XML KB files", e);
      }
      // Load relation data
      log.debug("Loading relation data");
      // Relations are added in document order, and putRelation only consults inverse pairs already
      // stored, so an inverse element must precede the relations it should mirror; a later inverse
      // entry does not back-fill earlier pairs.
      NodeList relations = ontologyDocument.getElementsByTagName("relation");
      for (int i = 0; i < relations.getLength(); i++) {
        Node relation = relations.item(i);
        NamedNodeMap relationAttributes = relation.getAttributes();
        // Each relation element needs name, ARG0 and ARG1; a missing attribute makes getNamedItem
        // return null, and the resulting exception aborts construction.
        String name =
            relationAttributes.getNamedItem("name").getNodeValue();
        String arg0 =
            relationAttributes.getNamedItem("ARG0").getNodeValue();
        String arg1 =
            relationAttributes.getNamedItem("ARG1").getNodeValue();
        putRelation(name, arg0, arg1);
      }
      // Load edge cost data
      log.debug("Loading edge cost data");
      NodeList costs = costsDocument.getElementsByTagName("cost");
      for (int i = 0; i < costs.getLength(); i++) {
        Node cost = costs.item(i);
        NamedNodeMap costAttributes = cost.getAttributes();
        String name =
            costAttributes.getNamedItem("edge").getNodeValue();
        String weight =
            costAttributes.getNamedItem("weight").getNodeValue();
        // A repeated edge name overwrites the earlier weight; the weight text must parse as a
        // double.
        edgeCost.put(name, new Double(weight));
      }
      // Load alternation data
      log.debug("Loading alternation data");
      NodeList alternations =
          alternationsDocument.getElementsByTagName("mapping");
      for (int i = 0; i < alternations.getLength(); i++) {
        // A fresh map for each mapping element; a later element with the same name replaces the
        // earlier one whole.
        Map<String, String> map = new HashMap<String, String>();
        Node alternation = alternations.item(i);
        NamedNodeMap alternationAttributes = alternation.getAttributes();
        String name =
            alternationAttributes.getNamedItem("name").getNodeValue();
        for (int j = 0; j < alternationAttributes.getLength(); j++) {
          Node n = alternationAttributes.item(j);
          // The name attribute is the entry's key, so it is left out of the role pairs.
          if (!n.getNodeName().equals("name"))
            map.put(n.getNodeName(), n.getNodeValue());
        }
        alternationMap.put(name, map);
      }
    } catch (Exception e) {
      throw new RuntimeException(
          "Failed to initialize JavelinOntologyAdapter", e);
    }
  }

  // Put (A,B) in the map for relation $r and (B,A) in the map for the inverse
  // relation of $r (if any).
  private void putRelation(String r, String a, String b) {
    // Entry point for the loader, which always mirrors into inverse relations.
    putRelation(r, a, b, true);
  }

  /**
   * With checkInverse false the pair is stored without mirroring; the mirrored call passes false
   * so an inverse of an inverse cannot bounce back and recurse. Example: with inverse storing buy
   * to [sell], putRelation(buy, X, Y) also stores Y to [X] under sell.
   */
  private void putRelation(String r, String a, String b,
      boolean checkInverse) {
    Map<String, List<String>> relationMap = relationMaps.get(r);

    if (relationMap == null) {
      relationMap = new HashMap<String, List<String>>();
      relationMaps.put(r, relationMap);
    }
    addMapListEntry(relationMap, a, b);

    if (!checkInverse)
      return;

    List inverseRelations = getRelation("inverse", r);

    if (inverseRelations != null) {
      Iterator i = inverseRelations.iterator();

      while (i.hasNext()) {
        String inverseRelation = (String) i.next();

        putRelation(inverseRelation, b, a, false);
      }
    }
  }

  // If map contains the key $a and the list of values $b doesn't contain b,
  // then b
  // is added to the list of values. Otherwise, a new entry $a is added to
  // map with values (b).
  private void addMapListEntry(Map map, String a, String b) {
    // Values keep insertion order and stay free of duplicates because contains is checked before
    // add; that check compares by equals and is linear in the list length.
    List values = (List) map.get(a);
    if (values == null) {
      values = new ArrayList();
      values.add(b);
      map.put(a, values);
    } else if (!values.contains(b))
      values.add(b);
  }

  // Returns the value of relation R, given key A, or null
  private synchronized List getRelation(String r, String a) {
    // Returns the stored list itself, so callers must not change it; null means either the
    // relation or the key is unknown.
    Map relationMap = relationMaps.get(r);

    if (relationMap == null)
      return null;

    return (List) relationMap.get(a);
  }

  // Returns the transitive closure of relation R, given key A. For ambiguous
  // paths, takes the highest weighted path.
  private synchronized void getRelationTransitive(String r, String a,
      Map<String, Double> m, double weight) {
    // Starts a depth-first walk with an empty visited list; results land in m, which callers clear
    // beforehand.
    getRelationTransitive(m, new ArrayList(), r, a, weight);
  }

  /**
   * A node is added to visited on entry, so each node is entered at most once per walk, which also
   * stops cycles. It is stored with the weight it arrived with unless a larger one is already
   * there, and the start node gets the starting weight. Each hop multiplies by the relation's edge
   * cost: from a at 100 with cost 0.5, a child gets 50 and a grandchild 25.
   */
  private synchronized List getRelationTransitive(Map<String, Double> resultMap,
      List visited, String r, String a, double weight) {
    visited.add(a);

    Double existing = resultMap.get(a);
    if (existing == null) {
      resultMap.put(a, new Double(weight));
    } else {
      if (weight > existing)
        resultMap.put(a, new Double(weight));
    }

    List values = getRelation(r, a);

    if (values == null)
      return visited;

    Iterator i = values.iterator();

    while (i.hasNext()) {
      String b = (String) i.next();
      if (!visited.contains(b)) {
        // The cost depends only on r, so every hop of one walk uses the same factor.
        Double thisEdgeCost = edgeCost.get(r);
        if (thisEdgeCost == null) {
          log.debug(new StringBuilder("Missing edge cost: ").append(r)
              .toString());
          thisEdgeCost = new Double(1.0);
        }
        double nextWeight = weight * thisEdgeCost.doubleValue();
        List subResult = getRelationTransitive(resultMap, visited, r, b,
            nextWeight);
        Iterator j = subResult.iterator();
        while (j.hasNext()) {
          String value = (String) j.next();
          if (visited.contains(value))
            continue;
          visited.add(value);
        }
      }
    }
    return visited;
  }

  // Returns true if term has a parent
  public synchronized boolean hasParent(String term) {
    // Is-a values are the term's parents; an empty list and an unknown term both count as having
    // no parent.
    List parents = getRelation("is-a", term);
    if (parents == null)
      return false;
    if (parents.isEmpty())
      return false;
    return true;
  }

  // Returns true if term has children through a given relation
  public synchronized boolean hasChildren(String term, String relation) {
    // Children are whatever values the named relation stores for term, for any relation name, such
    // as subtype.
    List children = getRelation(relation, term);
    if (children == null)
      return false;
    if (children.isEmpty())
      return false;
    return true;
  }

  /**
   * Builds a LinkedHashMap keeping the highest weight seen for each term across all seeds. The
   * first seed in m's iteration order is inserted before its walk, so it is always the first key
   * of the result; with a HashMap input that order decides which seed it is. Example: run at 100,
   * is-a cost 0.5 and run is-a move give run at 100, then move at 50.
   */
  protected Map<String, Double> expandMapTransitive(Map<String, Double> m,
      String transitiveRelation) {
    Map<String, Double> result = new LinkedHashMap<String, Double>();

    Map<String, Double> collector = new HashMap<String, Double>();

    Iterator keys = m.keySet().iterator();

    while (keys.hasNext()) {
      String key = (String) keys.next();
      Double keyScore = result.get(key);
      Double oldScore = m.get(key);
      if (keyScore != null) {
        // if the current score is less than the old score, replace it
        if (oldScore.doubleValue() > keyScore.doubleValue()) {
          result.put(key, oldScore);
        }
      } else {
        result.put(key, oldScore);
      }
      // The collector is shared across seeds, so without clearing one seed's walk would leak into
      // the next.
      collector.clear();
      // The walk starts from the seed's weight in m, not from a larger value the result may
      // already hold for it.
      getRelationTransitive(transitiveRelation, key, collector,
          m.get(key).doubleValue());
      Iterator newKeys = collector.keySet().iterator();

      while (newKeys.hasNext()) {
        String newKey = (String) newKeys.next();
        Double weight = collector.get(newKey);
        Double existing = result.get(newKey);
        if (existing != null) {
          if (weight.doubleValue() > existing.doubleValue())
            result.put(newKey, weight);
          // otherwise the old weight is bigger.
        } else {
          result.put(newKey, weight);
        }
      }
    }
    return result;
  }

  /**
   * Returns the transitive closure of the given relation, starting from the map
   * m. Takes the highest weighted path when more than one weight is found for a
   * leaf key; keys with children keep their score from m.
   */
  protected Map<String, Double> expandMapTransitiveLeaves(Map<String, Double> m,
      String transitiveRelation) {
    // Unlike expandMapTransitive the result is a HashMap, so it carries no order.
    Map<String, Double> result = new HashMap<String, Double>();
    Map<String, Double> collector = new HashMap<String, Double>();

    for (java.util.Map.Entry entry : m.entrySet()) {
      String key = (String) entry.getKey();
      Double keyScore = result.get(key);
      Double oldScore = (Double) entry.getValue();

      // A seed with children always takes its score from m, even over a larger weight reached
      // earlier; only leaf seeds keep the larger of the two. The seed then reappears in its own
      // walk at that same score.
      if (!hasChildren(key, transitiveRelation) && keyScore != null) {
        // if the current score is less than the old score, replace it
        if (oldScore.doubleValue() > keyScore.doubleValue()) {
          result.put(key, oldScore);
        }
      } else {
        result.put(key, oldScore);
      }

      collector.clear();
      getRelationTransitive(transitiveRelation, key, collector,
          m.get(key).doubleValue());
      log.debug(new StringBuilder("Term: ").append(key).append(" Relation: ")
          .append(transitiveRelation).append(" = ").append(collector).toString());

      for (java.util.Map.Entry collector_entry : collector.entrySet()) {
        String newKey = (String) collector_entry.getKey();
        Double weight = (Double) collector_entry.getValue();
        Double existing = result.get(newKey);
        if (existing != null) {
          if (weight.doubleValue() > existing.doubleValue())
            result.put(newKey, weight);
          // otherwise the old weight is bigger.
        } else {
          result.put(newKey, weight);
        }
      }
    }
    return result;
  }

  // Generate all variants of the given predicate. The first result keeps the
  // arguments and focus of the original predicate with an expanded target; an
  // inverse variant, if any, gets its argument roles remapped.
  public synchronized List<Predicate> expandPredicate(Predicate predicate) {
    log.debug(prettyPredicate(predicate));

    // Role to argument, used to find the original argument behind each inverse role; with two
    // arguments of one role the last one wins.
    Map<String, Argument> argumentMap = new HashMap<String, Argument>();

    Map<String, Double> resultMap = new HashMap<String, Double>();

    List<Predicate> result = new ArrayList<Predicate>();
    List<Argument> arguments = predicate.getArguments();
    Argument focus = predicate.getFocus();
    // Runs first and changes the argument terms in place: their scores, types, aliases and the
    // required flag. These same argument objects go into the first result.
    processArguments(arguments, focus);

    for (Argument a : arguments) {
      argumentMap.put(a.getRole(), a);
    }

    // Look up the lemma of the target word in Wordnet.
    Term target = predicate.getTarget();
    // Any failure, such as the word having no verb entry, is logged and the surface text stays the
    // target. A found lemma goes into a new Term built from the original target.
    try {
      String lemma =
          Dictionary.getInstance().lookupIndexWord(POS.VERB, target.getText())
              .getLemma();
      if (lemma != null) {
        target = new Term(target);
        target.setText(lemma);
      }
    } catch (Exception e) {
      log.warn(new StringBuilder("Failed to look up lemma for verb '")
          .append(target.getText()).append("'").toString(), e);
    }

    // The first target word is always the target itself, and has initial weight
    // of 100.
    String root = target.getText();
    // The root is the only seed, and each of the three passes starts from the previous result, so
    // subtype is walked from terms reached by is-a and implied-by, but a term reached only by
    // subtype is not walked along is-a.
    resultMap.put(root, new Double(priorityTermWeight));

    // Expanding along is-a, implied-by and subtype gives the union of all
    // paths along these relations.

    resultMap = expandMapTransitive(resultMap, "is-a");
    resultMap = expandMapTransitive(resultMap, "implied-by");
    resultMap = expandMapTransitive(resultMap, "subtype");

    // TODO maybe do one more iteration, for any terms with weight > some
    // threshold.

    Map<String, Double> aliasMap = new HashMap<String, Double>();
    // Existing aliases go in first, so putAll lets the expansion weights win over an alias score
    // for the same text; the root is then removed so it appears only as the target.
    for (Term alias : target.getAliases()) {
      aliasMap.put(alias.getText(), alias.getScore());
    }
    aliasMap.putAll(resultMap);
    // Don't include the term itself in its alias list
    aliasMap.remove(root);
    List<Term> newAliases = new LinkedList<Term>();
    for (java.util.Map.Entry<String, Double> entry : aliasMap.entrySet()) {
      // Alias terms are made from text and weight alone, with zeros and nulls for the other
      // constructor parameters.
      newAliases.add(new Term(0, 0, entry.getKey(),
          entry.getValue().doubleValue(), null, null, null));
    }
    target.setAliases(newAliases);
    target.setScore(priorityTermWeight);
    Predicate firstResult = new Predicate(target, arguments);
    firstResult.setPriority(priorityTermWeight);
    // always keep the same focus node
    firstResult.setFocus(predicate.getFocus());
    result.add(firstResult);

    // Look up all inverses of the target word and its variants.
    Map<String, Double> inverseMap = new HashMap<String, Double>();
    List<String> inverseVariants;
    // Inverses come from every variant, not just the root, and each inverse weight is the
    // variant's weight times the inverse edge cost: a variant at 50 with cost 0.8 gives 40. When
    // two variants share an inverse, the one later in HashMap order overwrites the earlier weight
    // rather than keeping the larger.
    for (String variant : resultMap.keySet()) {
      Double variantWeight = resultMap.get(variant);
      // For any variants of the term, get all its inverses.
      inverseVariants = getRelation("inverse", variant);
      if (inverseVariants != null) {
        Double inverseCost = edgeCost.get("inverse");
        if (inverseCost == null) {
          log.debug("Missing edge cost: inverse");
          inverseCost = new Double(1.0);
        }
        for (String inverseVariant : inverseVariants) {
          Double inverseWeight =
              new Double(variantWeight.doubleValue()
                  * inverseCost.doubleValue());
          // put these inverse variants in the inverse map
          inverseMap.put(inverseVariant, inverseWeight);
        }
      }
    }
    if (!inverseMap.isEmpty()) {
      inverseMap = expandMapTransitive(inverseMap, "is-a");
      inverseMap = expandMapTransitive(inverseMap, "implied-by");
      inverseMap = expandMapTransitive(inverseMap, "subtype");

      // always take first item as the term: expandMapTransitive keeps the seeds, the inverses,
      // before the terms it reaches from them.
      Iterator<String> inverseTargets = inverseMap.keySet().iterator();
      // inverseMap is not empty here, so next cannot fail; the first key becomes the inverse
      // target with its weight, and the remaining keys become its aliases.
      String firstTarget = inverseTargets.next();
      Double firstWeight = inverseMap.get(firstTarget);
      inverseMap.remove(firstTarget);
      newAliases = new LinkedList<Term>();
      for (java.util.Map.Entry<String, Double> entry : inverseMap.entrySet()) {
        newAliases.add(new Term(0, 0, entry.getKey(),
            entry.getValue().doubleValue(), null, null, null));
      }
      Term inverseTarget = new Term(0, 0, firstTarget, firstWeight.doubleValue(),
          newAliases, null, null);
      List<Argument> inverseArguments = new ArrayList<Argument>();
      Map<String, String> argumentAlternation =
          alternationMap.get("inverse");
      if (argumentAlternation == null) {
        log.debug("Warning: alternationMap entry for inverse not found!");
        // if no mapping could be found, return just the original predicate.
        return result;
      }
      // Each alternation pair maps an original role to the role its argument takes in the inverse.
      // An original argument whose role has no pair is dropped, and a pair whose source role is
      // absent adds nothing. Example: with ARG0 to ARG1 and ARG1 to ARG0, the two arguments swap
      // roles.
      Set<String> argumentKeys = argumentAlternation.keySet();
      for (String key : argumentKeys) {
        String value = argumentAlternation.get(key);
        Argument source = argumentMap.get(key);
        if (source != null) {
          Argument newArgument = new Argument(source);
          newArgument.setRole(value);
          inverseArguments.add(newArgument);
        }
      }
      Predicate newPredicate = new Predicate(inverseTarget, inverseArguments);

      // TODO set proper priority
      newPredicate.setPriority(firstWeight);
      // The original focus is set first and kept when its role has no pair. With a pair it is
      // replaced by the inverse argument holding the mapped role, and becomes null if no argument
      // has that role.
      Argument currentFocus = predicate.getFocus();
      newPredicate.setFocus(currentFocus);
      if (currentFocus != null) {
        String sourceRole = currentFocus.getRole();
        if (sourceRole != null && argumentAlternation != null) {
          String targetRole = argumentAlternation.get(sourceRole);
          if (targetRole != null) {
            newPredicate.setFocus(getArgument(inverseArguments, targetRole));
          }
        }
      }
      result.add(newPredicate);
    }
    return result;
  }

  /**
   * Each term is reset to the default score, then typed in one of two ways. A term with subtype
   * children gets its subtype descendants, weighted through expandMapTransitiveLeaves, as aliases,
   * and itself as its only type. Otherwise a term with is-a parents gets those parents as types.
   * In the parent case, and in the subtype case when any alias remains, the term scores 100 and
   * the argument becomes required. The argument takes the typed term's types, so the last typed
   * term sets them.
   */
  private synchronized void processArguments(List<Argument> arguments,
      Argument focus) {
    for (Argument argument : arguments) {
      List<Term> terms = argument.getTerms();
      for (Term term : terms) {
        String typeLeaf = term.getText();
        term.setScore(defaultTermWeight);

        Map<String, Double> aliasMap = new HashMap<String, Double>();
        aliasMap.put(typeLeaf, priorityTermWeight);
        if (hasChildren(typeLeaf, "subtype")) {
          // Seeded with the term at 100, so a direct subtype with cost 0.5 comes back at 50; the
          // term is then removed so it is not its own alias.
          aliasMap = expandMapTransitiveLeaves(aliasMap, "subtype");
          aliasMap.remove(typeLeaf);
          List<Term> aliases = new LinkedList<Term>();
          for (java.util.Map.Entry<String, Double> entry : aliasMap.entrySet()) {
            aliases.add(new Term(0, 0, entry.getKey(),
                entry.getValue().doubleValue(), null, null, null));
          }
          Map<String, Double> termTypes = new HashMap<String, Double>();
          termTypes.put(typeLeaf, new Double(priorityTermWeight));
          argument.setTypes(termTypes);
          term.setTypes(termTypes);
          term.setAliases(aliases);
          term.setText(typeLeaf);
          if (!aliasMap.isEmpty()) {
            term.setScore(priorityTermWeight);
            argument.setRequired(true);
          }
        } else if (hasParent(typeLeaf)) {
          // Only direct parents are used, not ancestors, and every parent gets 100 regardless of
          // edge cost.
          List<String> parents = getRelation("is-a", typeLeaf);
          Map<String, Double> termTypes = new HashMap<String, Double>();
          for (String parent : parents)
            termTypes.put(parent, new Double(priorityTermWeight));

          term.setTypes(termTypes);
          term.setText(typeLeaf);
          term.setScore(priorityTermWeight);

          argument.setRequired(true);
          argument.setTypes(termTypes);
        }
      }
    }
  }

  /**
   * Builds a predicate from plain strings to try out the expansion. Each non-null argument becomes
   * a one-term argument with role ARG0, ARG1 or ARG2. Its score of 1.0 is reset by
   * processArguments. The focus string names a role such as ARG1, and a role with no matching
   * argument leaves the focus null.
   */
  public List testPredicate(String target, String arg0, String arg1,
      String arg2, String focus) {

    List<Argument> arguments = new ArrayList<Argument>();
    if (arg0 != null) {
      List<Term> arg0List = new ArrayList<Term>();
      Term arg0Term = new Term(0, 0, arg0, 1.0, null, null, null);
      arg0List.add(arg0Term);
      arguments.add(new Argument("ARG0", arg0List, false));
    }

    if (arg1 != null) {
      List<Term> arg1List = new ArrayList<Term>();
      Term arg1Term = new Term(0, 0, arg1, 1.0, null, null, null);
      arg1List.add(arg1Term);
      arguments.add(new Argument("ARG1", arg1List, false));
    }

    if (arg2 != null) {
      List<Term> arg2List = new ArrayList<Term>();
      Term arg2Term = new Term(0, 0, arg2, 1.0, null, null, null);
      arg2List.add(arg2Term);
      arguments.add(new Argument("ARG2", arg2List, false));
    }

    Term targetTerm = new Term(0, 0, target, 1.0, null, null, null);
    Predicate p = new Predicate(targetTerm, arguments);

    if (focus != null)
      p.setFocus(getArgument(arguments, focus));

    return expandPredicate(p);
  }

  /**
   * Linear search that returns the first argument whose role equals the given one, or null; role
   * must not be null, since equals is called on it.
   */
  private Argument getArgument(List<Argument> arglist, String role) {
    for (Iterator iterator = arglist.iterator(); iterator.hasNext();) {
      Argument a = (Argument) iterator.next();
      if (role.equals(a.getRole()))
        return a;
    }
    return null;
  }

  /**
   * Looks the text up under all parts of speech and keeps the noun entry, which may be null; any
   * exception from JWNL is rethrown unchecked with the text in its message.
   */
  public synchronized IndexWord lookupNoun(String text) {
    try {
      Dictionary dict = Dictionary.getInstance();
      IndexWordSet words = dict.lookupAllIndexWords(text);
      return words.getIndexWord(POS.NOUN);
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder("Failed to look up \"")
          .append(text).append("\" in JWNL dictionary").toString(), e);
    }
  }

  /**
   * Renders a predicate for logs over several lines. It shows the target and priority followed by
   * its aliases and scores, then the focus role. Each argument is marked ! when required and ?
   * otherwise, and is listed with its types and each term's score, aliases and types, closing with
   * a bracket.
   */
  public synchronized String prettyPredicate(Predicate p) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(new StringBuilder("[").append(p.getTarget().getText())
        .append(":").append(p.getPriority()).toString());
    List<Term> aliases = p.getTarget().getAliases();
    for (Term term : aliases) {
      buffer.append(" ").append(term.getText()).append(":").append(term.getScore());
    }
    buffer.append("\n");
    Argument focus = p.getFocus();
    if (focus == null)
      buffer.append("  ( focus null )\n");
    else
      buffer.append(new StringBuilder("  ( focus ").append(focus.getRole())
          .append(" )\n").toString());

    for (Argument a : p.getArguments()) {
      String role = a.getRole();
      Map<String, Double> types = a.getTypes();
      List<Term> terms = a.getTerms();

      if (a.isRequired())
        buffer.append(new StringBuilder("  (! ").append(role).append(" ").toString());
      else
        buffer.append(new StringBuilder("  (? ").append(role).append(" ").toString());

      buffer.append(new StringBuilder("\n    (types ").append(types)
          .append(")\n    (terms ").toString());

      for (Term argTerm : terms) {
        buffer.append(new StringBuilder(String.valueOf(argTerm.getText())).append(":")
            .append(argTerm.getScore()).append(" [").toString());
        aliases = argTerm.getAliases();
        for (Term alias : aliases) {
          buffer.append(new StringBuilder(String.valueOf(alias.getText())).append(":")
              .append(alias.getScore()).append(" ").toString());
        }
        buffer.append(new StringBuilder("] ").append(argTerm.getTypes())
            .append(" ").toString());
      }
      buffer.append(")\n  )\n");
    }
    buffer.append("]");
    return buffer.toString();
  }

  /**
   * Takes five arguments, target, arg0, arg1, arg2 and focus, for example buy John car null ARG1,
   * where the literal null leaves one out. The configuration path comes from the
   * semqa.configuration system property. Exits with -1 on too few arguments or an unreadable
   * configuration.
   */
  public static final void main(String[] args) throws Exception {
    if (args.length < 5) {
      System.out
          .println("please specify a target, arg0, arg1, arg2 and focus.\nyou may use 'null' to leave an argument out.");
      System.exit(-1);
    }
    Properties semqaProperties = new Properties();

    String propFile = System.getProperty("semqa.configuration");
    File file = new File(propFile);
    try (FileInputStream fileStream = new FileInputStream(file)) {
      semqaProperties.load(fileStream);
    } catch (Exception e) {
      System.out.println(new StringBuilder(
          "Failed to load semqa.configuration: ").append(propFile).toString());
      e.printStackTrace();
      System.exit(-1);
    }
    // initialize reads the prefixed keys from this file, including jwnl if JWNL should be set up
    // here.
    initialize(semqaProperties);
    JavelinOntologyAdapter o = getInstance();
    log.debug(new StringBuilder("JOA instantiated: ").append(o).toString());

    String target, arg0, arg1, arg2, focus;
    target = args[0];
    arg0 = args[1];
    if (arg0.equals("null"))
      arg0 = null;
    arg1 = args[2];
    if (arg1.equals("null"))
      arg1 = null;
    arg2 = args[3];
    if (arg2.equals("null"))
      arg2 = null;
    focus = args[4];
    if (focus.equals("null"))
      focus = null;

    // Prints the first result, then the inverse predicate if one was built.
    List results = o.testPredicate(target, arg0, arg1, arg2, focus);
    if (results == null)
      return;
    Iterator i = results.iterator();
    while (i.hasNext()) {
      Predicate result = (Predicate) i.next();
      System.out.println(o.prettyPredicate(result));
    }
  }
}
