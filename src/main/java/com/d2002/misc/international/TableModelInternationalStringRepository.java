/*
 * Read-only table model over the repository's sentence map. It has one row per key in sorted
 * order, with column 0 holding the key and one column per ETranslationLanguage after it. Status
 * cells read "x" for a translation, "?" for a translation ending in "*", and "-" when there is
 * none. The key list is cached on first use, so later repository changes are not shown.
 */
package com.d2002.misc.international;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * table model for the international string repository
 */
public class TableModelInternationalStringRepository extends AbstractTableModel {
  List<String> sortedKeys = null;

  List<String> getSortedKeys() {
    if (sortedKeys == null) {
      String[] keys = InternationalStringRepository.getInstance().getSentenceMap().keySet().toArray(new String[0]);
      Arrays.sort(keys);
      // The cached list is a fixed-size view of the sorted array, built only once per model.
      sortedKeys = Arrays.asList(keys);
    }
    return sortedKeys;
  }

  @Override
  public int getColumnCount() {
    return ETranslationLanguage.values().length + 1;
  }

  public int getRowCount() {
    return getSortedKeys().size();
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    String key = getSortedKeys().get(rowIndex);
    switch (columnIndex) {
      case 0:
        return key;
      default:
        HashMap<String, TranslatedSentence> map = InternationalStringRepository.getInstance().getSentenceMap().get(key);
        for (ETranslationLanguage lang : ETranslationLanguage.values()) {
          // Column c belongs to the language whose ordinal is c - 1, so column 1 is the first enum
          // constant.
          if (lang.ordinal() == columnIndex - 1) {
            TranslatedSentence ts = map.get(lang.name());
            if (ts != null) {
              // For example, a stored translation of "Bonjour*" yields "?", while "Bonjour" yields
              // "x".
              if (ts.translation.endsWith("*")) {
                return "?";
              } else {
                return "x";
              }
            } else {
              return "-";
            }
          }
        }
        return null;
    }
  }

  public InternationalString getInternationStringAt(int rowIndex) {
    String key = getSortedKeys().get(rowIndex);
    // Builds a new InternationalString from the key on each call.
    return new InternationalString(key);
  }

}
