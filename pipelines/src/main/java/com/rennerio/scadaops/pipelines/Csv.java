/*
 * Converts between lists of events and CSV text. format turns a value into rows, takes its columns
 * from the options or from the keys of the rows, and writes each cell through Template.text and
 * quote. parse splits text into records, then builds plain lists or header-keyed objects,
 * optionally turning true, false and JSON numbers into values. options reads every setting from a
 * stage's Cfg, checks it, and so marks it as read.
 */
package com.rennerio.scadaops.pipelines;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parsing and writing CSV with RFC 4180 quoting. The delimiter defaults to the comma; a value that
 * contains the delimiter, a quote or a line break is always quoted.
 */
final class Csv {

  private Csv() {}

  /**
   * columns are paths into each row, and delimiter is a single character.
   */
  record Options(List<String> columns, boolean header, char delimiter, boolean inferTypes) {}

  static Options options(Cfg c) {
    var columns = c.strings("columns", 256, 1024);
    for (var column : columns)
      if (Paths.problem(column) != null)
        throw c.bad("columns", "'" + column + "' " + Paths.problem(column));
    boolean header = c.bool("header", true);
    var delimiter = c.string("delimiter", ",", 1);
    // The length check catches the empty string, since string caps the length at 1 but allows 0.
    if (delimiter.length() != 1 || delimiter.equals("\"") || delimiter.equals("\n"))
      throw c.bad("delimiter", "must be one character other than a quote or newline");
    boolean infer = c.bool("inferTypes", false);
    return new Options(columns, header, delimiter.charAt(0), infer);
  }

  /** The columns of a formatted event: configured names, or those of the objects in the data. */
  static List<String> columns(List<?> rows, Options options) {
    if (!options.columns().isEmpty()) return options.columns();
    // Keys in the order they are first seen. With no object keys at all the single column is
    // "value", which holds each row's whole value.
    Set<String> keys = new LinkedHashSet<>();
    // Non-object rows add no keys, so a mix of objects and scalars lists only the objects' keys.
    for (var row : rows) if (row instanceof Map<?, ?> m) m.keySet().forEach(k -> keys.add(k.toString()));
    if (keys.isEmpty()) keys.add("value");
    return List.copyOf(keys);
  }

  static List<?> rows(Object value) {
    // A single value becomes one row, and null becomes one empty object row.
    return value instanceof List<?> list ? list : List.of(value == null ? Map.of() : value);
  }

  static String format(Object value, Options options) {
    var rows = rows(value);
    var columns = columns(rows, options);
    var out = new StringBuilder();
    // CRLF after every row, as RFC 4180 writes it.
    if (options.header()) out.append(line(new ArrayList<Object>(columns), options)).append("\r\n");
    for (var row : rows) out.append(row(row, columns, options)).append("\r\n");
    return out.toString();
  }

  static String row(Object row, List<String> columns, Options options) {
    var cells = new ArrayList<Object>();
    // Configured columns are resolved as paths; discovered keys are looked up as plain map keys.
    boolean paths = !options.columns().isEmpty();
    for (var column : columns) cells.add(cell(row, column, paths));
    return line(cells, options);
  }

  private static Object cell(Object row, String column, boolean path) {
    if (row instanceof Map<?, ?> map) return path ? Paths.get(row, column) : map.get(column);
    // Only the "value" column of a non-object row carries data; the others are left empty.
    return column.equals("value") ? row : null;
  }

  static String line(List<?> cells, Options options) {
    var out = new StringBuilder();
    for (int i = 0; i < cells.size(); i++) {
      if (i > 0) out.append(options.delimiter());
      out.append(quote(Template.text(cells.get(i)), options.delimiter()));
    }
    return out.toString();
  }

  private static String quote(String text, char delimiter) {
    boolean needs =
        text.indexOf(delimiter) >= 0
            || text.indexOf('"') >= 0
            || text.indexOf('\n') >= 0
            || text.indexOf('\r') >= 0;
    if (!needs) return text;
    // With a comma delimiter, a"b becomes "a""b" and a,b becomes "a,b".
    return '"' + text.replace("\"", "\"\"") + '"';
  }

  /** Rows of values, or objects when a header is used. */
  static List<Object> parse(String text, Options options) {
    var records = records(text, options.delimiter());
    var out = new ArrayList<Object>();
    if (!options.header()) {
      for (var r : records) {
        var row = new ArrayList<Object>();
        for (var cell : r) row.add(value(cell, options));
        out.add(row);
      }
      return out;
    }
    // Empty text gives no rows even when a header is expected.
    if (records.isEmpty()) return out;
    // Configured columns name the fields and every record is read as data; otherwise the first
    // record holds the names.
    var names = options.columns().isEmpty() ? records.getFirst() : options.columns();
    // With configured columns, even a header line in the text is read as a data row.
    int start = options.columns().isEmpty() ? 1 : 0;
    for (var r : records.subList(start, records.size())) {
      var row = new LinkedHashMap<String, Object>();
      for (int i = 0; i < names.size(); i++)
        row.put(names.get(i), i < r.size() ? value(r.get(i), options) : null);
      out.add(row);
    }
    return out;
  }

  private static Object value(String cell, Options options) {
    if (!options.inferTypes()) return cell;
    if (cell.equals("true")) return Boolean.TRUE;
    if (cell.equals("false")) return Boolean.FALSE;
    // Only cells in JSON's number grammar become numbers.
    if (cell.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
      return new BigDecimal(cell);
    return cell;
  }

  /** RFC 4180: quoted fields, doubled quotes, and embedded newlines and delimiters. */
  static List<List<String>> records(String text, char delimiter) {
    var out = new ArrayList<List<String>>();
    var record = new ArrayList<String>();
    var field = new StringBuilder();
    boolean quoted = false;
    boolean any = false; // the record has started, so a line of only quotes or delimiters still counts
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quoted) {
        // Inside quotes, a doubled quote is one literal quote and a lone quote closes quoting;
        // line breaks and delimiters are kept as text.
        if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
          field.append('"');
          i++;
        } else if (c == '"') quoted = false;
        else field.append(c);
        continue;
      }
      // A quote opens quoting wherever it appears, and text on either side joins the same field.
      if (c == '"') {
        quoted = true;
        any = true;
      } else if (c == delimiter) {
        record.add(field.toString());
        field.setLength(0);
        any = true;
      } else if (c == '\n' || c == '\r') {
        // CRLF counts as one break, and a lone CR is a break of its own.
        if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
        // A blank line adds no record, but a line holding only "" gives one empty cell because any
        // was set.
        if (any || field.length() > 0) {
          record.add(field.toString());
          out.add(record);
        }
        record = new ArrayList<>();
        field.setLength(0);
        any = false;
      } else {
        field.append(c);
        any = true;
      }
    }
    if (quoted) throw new IllegalArgumentException("CSV has an unterminated quote");
    // The last record needs no trailing line break.
    if (any || field.length() > 0) {
      record.add(field.toString());
      out.add(record);
    }
    return out;
  }
}
