/*
 * Holds a word or phrase with a score, a list of alias Terms and a map from type name to weight.
 * The copy constructor passes a new alias list and a new types map to the main constructor.
 */
package edu.cmu.lti.javelin.qa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A word or phrase of a predicate, with its score, its aliases and its types.
 */
public class Term {
  private String text;

  private double score;

  private List<Term> aliases;

  private Map<String, Double> types;

  /**
   * Null aliases give an empty alias list. The offsets begin and end and the
   * part of speech pos are not used by this component and are not kept.
   */
  public Term(int begin, int end, String text, double score, List<Term> aliases,
      Map<String, Double> types, String pos) {
    this.text = text;
    this.score = score;
    // Keeps the alias list non-null after construction, so the copy constructor can copy it
    // without a check; setAliases can still put null back.
    this.aliases = aliases != null ? aliases : new ArrayList<Term>();
    this.types = types;
  }

  public Term(Term term) {
    // Only the list and map are new; the alias Terms inside them are shared with the original.
    this(0, 0, term.text, term.score,
        new ArrayList<Term>(term.aliases),
        term.types != null ? new HashMap<String, Double>(term.types) : null,
        null);
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public double getScore() {
    return score;
  }

  public void setScore(double score) {
    this.score = score;
  }

  public List<Term> getAliases() {
    return aliases;
  }

  public void setAliases(List<Term> aliases) {
    this.aliases = aliases;
  }

  public Map<String, Double> getTypes() {
    return types;
  }

  public void setTypes(Map<String, Double> types) {
    this.types = types;
  }
}
