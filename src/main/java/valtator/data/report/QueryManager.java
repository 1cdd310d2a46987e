package valtator.data.report;

import valtator.server.HttpParameterDecoder;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps named report queries and fills in their parameters.
 * <p>
 * A parameter is written as {@code ^name^} in the query text, or {@code '^name^'} for a textual parameter.
 * A parameter placed in the parentheses of an {@code IN} operator may carry several values separated by {@code <>}.
 * {@code AI{P}} and {@code AI{F}} in the text stand for a literal {@code ^} and {@code @}.
 */
public class QueryManager {
    /**
     * The result set type used when none is given.
     */
    public final int rsType;
    /**
     * The result set concurrency used when none is given.
     */
    public final int rsConcurrency;

    /**
     * Parsed queries by name; registering a name again replaces the earlier query.
     */
    private final Map<String, Query> queryMap;

    public QueryManager(int rsType, int rsConcurrency) {
        this.rsType = rsType;
        this.rsConcurrency = rsConcurrency;
        this.queryMap = new HashMap<>(8);
    }

    /**
     * The text is parsed once here, so a marker that is badly delimited or quoted fails at
     * registration with IllegalArgumentException, not when the query is used.
     */
    public void prepareQuery(String queryName, String text) {
        this.queryMap.put(queryName, this.createQuery(text));
    }

    /**
     * Creates a prepared statement for a query, using the default result set type and concurrency.
     * <p>
     * @param queryName The name of a registered query, used when {@code text} is {@code null}.
     * @param parameterMap The query parameters and their values.
     * @param conn The {@code Connection} to the database.
     * @param text The query text to use instead of the registered query, or {@code null}.
     * @param allowNull If a parameter value is {@code null} or empty, then {@code true} sets textual parameters
     * to "" and numeric parameters to "0", and {@code false} sets them to SQL {@code NULL}.
     * @return The prepared statement with its parameters set.
     * @throws SQLException If a database access problem occurs.
     * @see #completeQuery
     */
    public PreparedStatement configPreparedStatement(String queryName, 
                                                     Map<String, String> parameterMap, 
                                                     Connection conn, 
                                                     String text, 
                                                     boolean allowNull) throws SQLException {
        return this.configPreparedStatement(queryName, parameterMap, conn, text, allowNull, -1, -1);
    }

    /**
     * Creates a prepared statement for a query.
     * <p>
     * @param queryName The name of a registered query, used when {@code text} is {@code null}.
     * @param parameterMap The query parameters and their values.
     * @param conn The {@code Connection} to the database.
     * @param text The query text to use instead of the registered query, or {@code null}.
     * @param allowNull If a parameter value is {@code null} or empty, then {@code true} sets textual parameters
     * to "" and numeric parameters to "0", and {@code false} sets them to SQL {@code NULL}.
     * @param rsType A {@code ResultSet} type constant, or -1 to use {@link #rsType}.
     * @param rsConcurrency A {@code ResultSet} concurrency constant, or -1 to use {@link #rsConcurrency}.
     * @return The prepared statement with its parameters set.
     * @throws SQLException If a database access problem occurs.
     * @see #completeQuery
     */
    public PreparedStatement configPreparedStatement(String queryName, 
                                                     Map<String, String> parameterMap, 
                                                     Connection conn, 
                                                     String text, 
                                                     boolean allowNull, 
                                                     int rsType, 
                                                     int rsConcurrency) throws SQLException {
        Query query;
        PreparedStatement stmt;
        // A non-null text always wins over queryName and is parsed again on every call.
        if (text == null) {
            query = this.queryMap.get(queryName);
        } else {
            query = this.createQuery(text);
        }
        if (query == null) {
            throw new IllegalStateException("Query not configured");
        }
        if (rsType == -1) {
            rsType = this.rsType;
        }
        if (rsConcurrency == -1) {
            rsConcurrency = this.rsConcurrency;
        }
        // The placeholder count of an IN parameter depends on its value, so the statement text and
        // the bindings below must be built from the same map. For example, "a<>b<>c" yields
        // "?,?,?" and three bindings.
        stmt = conn.prepareStatement(query.preparedSelectText(parameterMap), rsType, rsConcurrency);
        // The statement is closed if binding fails, for example on a numeric value that
        // Double.parseDouble rejects, so the caller owns it only on success.
        try {
            query.setInParameters(stmt, parameterMap, allowNull);
        } catch (SQLException | RuntimeException e) {
            stmt.close();
            throw e;
        }
        return stmt;
    }

    /**
     * Builds the statement text of a query with the parameter values written into it.
     * <p>
     * @param queryName The name of a registered query, used when {@code text} is {@code null}.
     * @param parameterMap The query parameters and their values.
     * @param text The query text to use instead of the registered query, or {@code null}.
     * @param allowNull If a parameter value is {@code null} or empty, then {@code true} sets textual parameters
     * to "" and numeric parameters to "0", and {@code false} writes {@code null}.
     * @return The complete statement text.
     * @see #configPreparedStatement
     */
    public String completeQuery(String queryName, Map<String, String> parameterMap, String text, boolean allowNull) {
        Query query;
        if (text == null) {
            query = this.queryMap.get(queryName);
        } else {
            query = this.createQuery(text);
        }
        if (query == null) {
            throw new IllegalStateException("Query not configured");
        }
        return query.selectText(parameterMap, allowNull);
    }

    /**
     * Splits the text so that qryParts[i] comes right before params[i]; a last part exists only if
     * text follows the final marker. For example, "select * from t where a=^x^ and b='^y^'" gives
     * the parts "select * from t where a=" and " and b=", with x numeric and y textual. The
     * closing quote ends the text, so there is no trailing part.
     */
    private Query createQuery(String queryText) {
        final Query query;
        final String lowerText;
        int estimatedPartCount, begPart, parPart, endPart, estimatedParCount, capa;
        boolean isStrDelimit;
        Param param;
        query = new Query();
        // Without any marker params stays null, which is how Query recognizes a text with no
        // parameters.
        begPart = queryText.indexOf('^', 0);
        if (begPart == -1) {
            // No parameters
            queryText = queryText.replace("AI{P}", "^");
            queryText = queryText.replace("AI{F}", "@");
            query.qryParts = new String[]{queryText};
            return query;
        }
        // Delimiters are searched in the lower-case text, parts and names come from the original text
        lowerText = queryText.toLowerCase();
        estimatedParCount = estimatedPartCount = 7;
        final List<String> partList = new ArrayList<>(estimatedPartCount);
        final List<Param> parList = new ArrayList<>(estimatedParCount);
        endPart = 0;
        // The original length serves as the initial builder size when the text is rebuilt.
        capa = queryText.length();
        while (begPart != -1) {
            parPart = lowerText.indexOf('^', begPart + 1);
            if (parPart == -1) {
                throw new IllegalArgumentException("Parameter not d\u200belimited properly");
            }
            // A quote directly before the opening marker makes the parameter textual. Both quotes
            // are dropped from the parts because the value is later bound or quoted again.
            isStrDelimit = lowerText.charAt(begPart - 1) == '\'';
            if (isStrDelimit && lowerText.charAt(parPart + 1) != '\'') {
                throw new IllegalArgumentException("Parameter not quoted properly");
            }
            // The AI{P} and AI{F} replacements are done only on the copied parts, after the
            // markers are located, so a produced ^ is never taken for a marker.
            partList.add(queryText.substring(endPart, ((isStrDelimit) ? begPart - 1 : begPart)).replace("AI{P}", "^").replace("AI{F}", "@"));
            // Skips the closing ^ and, for a textual parameter, the closing quote as well.
            endPart = (isStrDelimit) ? parPart + 2 : parPart + 1;
            param = new Param(queryText.substring(begPart + 1, parPart), (isStrDelimit) ? 1 : 0);
            try {
                // The IN test starts at the character before the marker, or before the opening
                // quote.
                if (this.isInOperator(lowerText, (isStrDelimit) ? begPart - 2 : begPart - 1)) {
                    param = new InOpParam(param.name, param.dType);
                }
            } catch (IndexOutOfBoundsException ex) {
                // start of the text reached: not an IN operator
            }
            parList.add(param);
            if (isStrDelimit) {
                begPart = lowerText.indexOf('^', parPart + 2);
            } else {
                begPart = lowerText.indexOf('^', parPart + 1);
            }
        }
        // So qryParts has either as many entries as params or one more.
        if (endPart < capa) {
            partList.add(queryText.substring(endPart).replace("AI{P}", "^").replace("AI{F}", "@"));
        }
        query.qryParts = partList.toArray(new String[partList.size()]);
        if (!parList.isEmpty()) {
            query.params = parList.toArray(new Param[parList.size()]);
        }
        query.capa = capa;
        return query;
    }

    /**
     * Walks backwards from inParPos over whitespace, then "(", then whitespace, then "in" preceded
     * by whitespace, and expects lower-case text. "where a in ( ^x^" and "a in(^x^" match;
     * "join(^x^" does not, because "in" there is preceded by "o". Running past the start throws
     * IndexOutOfBoundsException, which the caller treats as no match.
     */
    private boolean isInOperator(String queryText, int inParPos) {
        char ch;
        while (true) {
            ch = queryText.charAt(inParPos);
            if (ch != '(') {
                if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
                    return false;
                }
                inParPos--;
                continue;
            }
            break;
        }
        inParPos--;
        ch = queryText.charAt(inParPos);
        while (true) {
            if (ch == 'n') {
                if (queryText.charAt(inParPos - 1) == 'i') {
                    ch = queryText.charAt(inParPos - 2);
                    return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r';
                }
                return false;
            } else if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
                return false;
            }
            inParPos--;
            ch = queryText.charAt(inParPos);
        }
    }

    /**
     * Splits on "<>" and keeps empty pieces: "1<><>2" gives "1", "", "2", and "a<>" gives "a", "".
     * A string without a separator, including "", yields itself as the only element. This count
     * must equal the placeholder count from preparedSelectText, which counts the same
     * non-overlapping "<>" from the left.
     */
    private static String[] split(String str) {
        int lastSep, currSep;
        lastSep = 0;
        currSep = str.indexOf("<>", lastSep);
        if (currSep == -1) {
            return new String[]{str};
        }
        final List<String> list = new LinkedList<>();
        do {
            list.add(str.substring(lastSep, currSep));
            lastSep = currSep + 2;
            currSep = str.indexOf("<>", lastSep);
        } while (currSep != -1);
        list.add(str.substring(lastSep));
        return list.toArray(new String[list.size()]);
    }

    /**
     * Executes a procedure call and returns its result set.
     * <p>
     * @param call The procedure caller object.
     * @param resIndx The position of the output parameter holding the result set, or -1 to use the
     * result set returned by the call itself.
     * @return The result set of the procedure call.
     * @throws SQLException If a database access error occurs.
     * @throws UnsupportedOperationException If {@code resIndx} is -1 and the call returns no result set.
     */
    public ResultSet acquireResultSet(CallableStatement call, int resIndx) throws SQLException {
        int updCnt;
        if (call.execute()) {
            if (resIndx == -1) {
                return call.getResultSet();
            }
            return (ResultSet) call.getObject(resIndx);
        }
        updCnt = call.getUpdateCount();
        if (updCnt == -1) {
            if (resIndx == -1) {
                throw new UnsupportedOperationException("None result");
            }
            return (ResultSet) call.getObject(resIndx);
        }
        // Skips update counts until a result set appears or no results remain, which is when
        // getMoreResults is false and the update count is -1.
        do {
            if (call.getMoreResults()) {
                if (resIndx == -1) {
                    return call.getResultSet();
                }
                return (ResultSet) call.getObject(resIndx);
            }
            updCnt = call.getUpdateCount();
        } while (updCnt != -1);
        if (resIndx == -1) {
            throw new UnsupportedOperationException("None result-2");
        }
        return (ResultSet) call.getObject(resIndx);
    }

    /**
     * qryParts[j] is followed by params[j]; params is null when the text has no markers.
     */
    private static class Query {
        private String[] qryParts;
        private Param[] params;
        private int capa;

        private String preparedSelectText(final Map<String, String> parameterMap) {
            final StringBuilder sb;
            int parLen, valLen, lastPos, markCount;
            String inParVal;
            if (this.params == null) {
                return this.qryParts[0];
            }
            parLen = this.params.length - 1;
            sb = new StringBuilder(this.capa);
            for (int j = 0, partLen = this.qryParts.length; j < partLen; ++j) {
                sb.append(this.qryParts[j]);
                // Only a trailing part has no parameter after it.
                if (j > parLen) {
                    continue;
                }
                if (this.params[j] instanceof InOpParam) {
                    // one placeholder per value, values are separated by "<>"
                    markCount = 1;
                    if (parameterMap != null) {
                        inParVal = parameterMap.get(this.params[j].name);
                        if (inParVal != null) {
                            valLen = inParVal.length();
                            lastPos = valLen - 1;
                            for (int k = 0; k < valLen; ++k) {
                                if (inParVal.charAt(k) == '<' && k < lastPos && inParVal.charAt(k + 1) == '>') {
                                    ++markCount;
                                    ++k;
                                }
                            }
                        }
                    }
                    for (int k = 0; k < markCount; ++k) {
                        if (k > 0) {
                            sb.append(',');
                        }
                        sb.append('?');
                    }
                } else {
                    sb.append('?');
                }
            }
            return sb.toString();
        }

        /**
         * Binds in marker order; stmPos advances once per IN value, so it follows the placeholders
         * written by preparedSelectText.
         */
        private void setInParameters(final PreparedStatement pstmt, Map<String, String> parameterMap, boolean allowNull) throws SQLException {
            if (this.params == null) {
                return;
            }
            String val;
            int stmPos = 1;
            for (int i = 0, parLen = this.params.length; i < parLen; ++i) {
                val = (parameterMap == null) ? null : parameterMap.get(this.params[i].name);
                // A missing or empty value becomes "" or "0" when allowNull is true, otherwise SQL
                // NULL typed VARCHAR or DOUBLE; either way it fills one placeholder.
                if (val == null || val.length() == 0) {
                    if (this.params[i].dType == 1) {
                        if (allowNull) {
                            val = "";
                        } else {
                            pstmt.setNull(stmPos++, Types.VARCHAR);
                            continue;
                        }
                    } else {
                        if (allowNull) {
                            val = "0";
                        } else {
                            pstmt.setNull(stmPos++, Types.DOUBLE);
                            continue;
                        }
                    }
                }
                // Only non-empty textual values are checked here; numeric ones go through
                // Double.parseDouble, which throws NumberFormatException for other text.
                if (this.params[i].dType == 1 && val.length() > 0) {
                    HttpParameterDecoder.verifyParameter(val);
                }
                if (this.params[i] instanceof InOpParam) {
                    final String[] values = split(val);
                    for (int j = 0, valLen = values.length; j < valLen; ++j) {
                        if (this.params[i].dType == 1) {
                            pstmt.setString(stmPos++, values[j]);
                        } else {
                            // Each IN piece is parsed on its own, so an empty piece, as in
                            // "1<><>2", throws NumberFormatException.
                            pstmt.setDouble(stmPos++, Double.parseDouble(values[j]));
                        }
                    }
                } else {
                    if (this.params[i].dType == 1) {
                        pstmt.setString(stmPos++, val);
                    } else {
                        pstmt.setDouble(stmPos++, Double.parseDouble(val));
                    }
                }
            }
        }

        /**
         * Writes the values into the text instead of binding them. Textual values are quoted with
         * inner quotes doubled, so O'Brien becomes 'O''Brien'. A missing value with allowNull
         * false becomes the word null, without quotes.
         */
        private String selectText(final Map<String, String> parameterMap, boolean allowNull) {
            final StringBuilder sb;
            int parLen;
            String val;
            String[] values;
            if (this.params == null) {
                return this.qryParts[0];
            }
            parLen = this.params.length - 1;
            // Ten percent extra room for values and quotes, e.g. 220 chars for a 200-char text.
            sb = new StringBuilder((int) (this.capa * 1.1));
            for (int j = 0, partLen = this.qryParts.length; j < partLen; ++j) {
                sb.append(this.qryParts[j]);
                if (j > parLen) {
                    continue;
                }
                val = (parameterMap == null) ? null : parameterMap.get(this.params[j].name);
                if (val == null || val.length() == 0) {
                    if (this.params[j].dType == 1) {
                        if (allowNull) {
                            val = "";
                        } else {
                            sb.append("null");
                            continue;
                        }
                    } else {
                        if (allowNull) {
                            val = "0";
                        } else {
                            sb.append("null");
                            continue;
                        }
                    }
                }
                if (this.params[j].dType == 1 && val.length() > 0) {
                    HttpParameterDecoder.verifyParameter(val);
                }
                if (this.params[j] instanceof InOpParam) {
                    values = split(val);
                    for (int k = 0, valLen = values.length; k < valLen; ++k) {
                        if (k > 0) {
                            sb.append(',');
                        }
                        if (this.params[j].dType == 1) {
                            sb.append('\'').append(values[k].replace("'", "''")).append('\'');
                        } else {
                            // only numeric text may go into the statement
                            Double.parseDouble(values[k]);
                            // The text as given is appended, not the parsed double.
                            sb.append(values[k]);
                        }
                    }
                } else {
                    if (this.params[j].dType == 1) {
                        sb.append('\'').append(val.replace("'", "''")).append('\'');
                    } else {
                        // only numeric text may go into the statement
                        Double.parseDouble(val);
                        sb.append(val);
                    }
                }
            }
            return sb.toString();
        }
    }

    private static class Param {
        private final String name;
        private final int dType; // 0=numeric; 1=string

        private Param(String name, int dType) {
            this.name = name;
            this.dType = dType;
        }
    }

    /**
     * Marks a parameter inside the parentheses of IN, whose value may hold several values
     * separated by "<>".
     */
    private static class InOpParam extends Param {
        private InOpParam(String name, int dType) {
            super(name, dType);
        }
    }
}
