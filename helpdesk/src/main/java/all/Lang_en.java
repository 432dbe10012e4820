package all;

/**
 * Übersetzungsklasse für Englisch.
 */
public class Lang_en extends Lang {
}
