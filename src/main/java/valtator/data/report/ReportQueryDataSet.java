package valtator.data.report;

import valtator.data.impl.ResultSetDataSet;
import valtator.report.ReportManager;
import valtator.report.impl.ReportImpl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A {@code DataSet} whose rows come from a {@code Statement}, a {@code PreparedStatement}
 * or a stored procedure call. Subclasses supply the statement text or the procedure call.
 */
public abstract class ReportQueryDataSet extends ResultSetDataSet {

    protected final ReportManager reportManager;
    protected final QueryManager queryManager;
    protected final Connection conn;

    /**
     * The data is selected with a {@code Statement}.
     */
    public static final int TYPE_STMT = 1;
    /**
     * The data is selected with a {@code PreparedStatement}.
     */
    public static final int TYPE_PSTMT = 2;
    /**
     * The data is selected with a {@code CallableStatement}.
     */
    public static final int TYPE_PROC = 3;
    /**
     * Used when the timeout given is negative.
     */
    private static final int queryTimeoutSeconds = 300;

    /**
     * Same as the full constructor, with default result set type, concurrency, fetch size and timeout.
     */
    protected ReportQueryDataSet(String database, 
                                 int port, 
                                 String tag, 
                                 int qryType, 
                                 int resIndx, 
                                 ReportImpl reportImpl) throws Exception {
        this(database, port, tag, qryType, resIndx, reportImpl, -1, -1, -1, -1);
    }

    /**
     * Opens the connection and executes the query.
     * <p>
     * @param database Passed to {@code ReportImpl.getDBMSConnection} to select the connection.
     * @param port Passed to {@code ReportImpl.getDBMSConnection} to select the connection.
     * @param tag The name of the registered query.
     * @param qryType {@link #TYPE_STMT}, {@link #TYPE_PSTMT} or {@link #TYPE_PROC}.
     * @param resIndx For {@link #TYPE_PROC}, the position of the output parameter holding the result set,
     * or -1 to use the result set returned by the call.
     * @param reportImpl The implementation of the report.
     * @param rsType A {@code ResultSet} type constant, or -1 for the query manager's default.
     * @param rsConcurrency A {@code ResultSet} concurrency constant, or -1 for the query manager's default.
     * @param fetchSize The fetch size hint, or a negative value to leave it unset.
     * @param timeout The query timeout in seconds, or a negative value for 300 seconds.
     * @see java.sql.Statement#setFetchSize(int)
     * @see java.sql.Connection#createStatement(int,int)
     * @see java.sql.Statement#setQueryTimeout(int)
     */
    protected ReportQueryDataSet(String database, 
                                 int port, 
                                 String tag, 
                                 int qryType, 
                                 int resIndx, 
                                 ReportImpl reportImpl, 
                                 int rsType, 
                                 int rsConcurrency, 
                                 int fetchSize, 
                                 int timeout) throws Exception {
        // The query runs inside this constructor, so overrides of onConfigSelectStatement and
        // initCallableStatement are called before the subclass's own field initializers and
        // constructor body have run, and see its fields unset.
        super();
        this.reportManager = reportImpl.manager;
        this.queryManager = reportImpl.initializer.queryManager;
        this.conn = reportImpl.getDBMSConnection(database, port);
        if (rsType == -1) {
            rsType = queryManager.rsType;
        }
        if (rsConcurrency == -1) {
            rsConcurrency = queryManager.rsConcurrency;
        }
        if (timeout < 0) {
            timeout = ReportQueryDataSet.queryTimeoutSeconds;
        }
        // Only the exact value "true" turns on the "" and "0" substitution for missing parameters;
        // any other value, or no property, binds SQL NULL.
        final boolean allowNull = "true".equals(this.reportManager.server.serverConfig.getProperty("query.adaptNullParam"));
        // Any qryType other than the three constants executes nothing and leaves rs unset.
        if (qryType == TYPE_STMT) {
            String sql;
            final Statement stmt;
            // null here means the registered query named tag is used.
            sql = this.onConfigSelectStatement(reportImpl);
            if (reportImpl.tracing) {
                reportImpl.log("ReportQueryDataSet:Query", TYPE_STMT, sql);
            }
            // The values are written into the text, so textual ones are quoted and numeric ones
            // must parse as numbers.
            sql = this.queryManager.completeQuery(tag, this.reportManager.parameterDecoder.getParameterMap(), sql, allowNull);
            stmt = conn.createStatement(rsType, rsConcurrency);
            // On an SQLException the statement is closed before rethrowing; on success it stays
            // open behind rs.
            try {
                if (fetchSize >= 0) {
                    stmt.setFetchSize(fetchSize);
                }
                stmt.setQueryTimeout(timeout);
                this.rs = stmt.executeQuery(sql);
            } catch (SQLException e) {
                stmt.close();
                throw e;
            }
        } else if (qryType == TYPE_PSTMT) {
            String sql;
            final PreparedStatement pstmt;
            sql = this.onConfigSelectStatement(reportImpl);
            if (reportImpl.tracing) {
                reportImpl.log("ReportQueryDataSet:Query", TYPE_PSTMT, sql);
            }
            // configPreparedStatement already closes the statement if binding its parameters
            // fails.
            pstmt = queryManager.configPreparedStatement(tag, this.reportManager.parameterDecoder.getParameterMap(), conn, sql, allowNull, rsType, rsConcurrency);
            try {
                if (fetchSize >= 0) {
                    pstmt.setFetchSize(fetchSize);
                }
                pstmt.setQueryTimeout(timeout);
                this.rs = pstmt.executeQuery();
            } catch (SQLException e) {
                pstmt.close();
                throw e;
            }
        } else if (qryType == TYPE_PROC) {
            final CallableStatement proc;
            // Subclasses using TYPE_PROC must override initCallableStatement, since the default
            // returns null.
            proc = this.initCallableStatement(reportImpl);
            try {
                if (fetchSize >= 0) {
                    proc.setFetchSize(fetchSize);
                }
                proc.setQueryTimeout(timeout);
                this.rs = queryManager.acquireResultSet(proc, resIndx);
            } catch (SQLException e) {
                proc.close();
                throw e;
            }
        }
    }

    /**
     * Returning null selects the registered query named by tag; returning text replaces it.
     */
    protected String configSelectStatement(ReportImpl reportImpl) throws Exception {
        return null;
    }

    /**
     * The constructor calls this hook, so overriding either method changes the statement text.
     */
    protected String onConfigSelectStatement(ReportImpl reportImpl) throws Exception {
        return this.configSelectStatement(reportImpl);
    }

    /**
     * Supplies the procedure call used for {@link #TYPE_PROC}; returns {@code null} here.
     * <p>
     * @param reportImpl The implementation of the report.
     * @return The statement for calling the procedure.
     * @throws Exception If the call cannot be prepared.
     */
    protected CallableStatement initCallableStatement(ReportImpl reportImpl) throws Exception {
        return null;
    }

    /**
     * The fetch methods cast the returned object, so it must be null or a Long, Double, String,
     * Boolean or byte array matching the method called.
     */
    protected Object onFetchField(int pos, ResultSet rs) throws SQLException {
        return null;
    }

    /**
     * null becomes 0 here, and false in fetchBoolean.
     */
    protected long fetchLong(int pos) throws SQLException {
        Long value = (Long) this.onFetchField(pos, this.rs);
        return (value == null) ? 0 : value;
    }

    protected double fetchDouble(int pos) throws SQLException {
        Double value = (Double) this.onFetchField(pos, this.rs);
        return (value == null) ? 0 : value;
    }

    protected String fetchString(int pos) throws SQLException {
        String str = (String) this.onFetchField(pos, this.rs);
        // null becomes "" only when applyNullConvention is set.
        return (applyNullConvention) ? ((str == null) ? "" : str) : str;
    }

    protected boolean fetchBoolean(int pos) throws SQLException {
        Boolean value = (Boolean) this.onFetchField(pos, this.rs);
        return (value == null) ? false : value;
    }

    protected byte[] fetchBinary(int pos) throws SQLException {
        return (byte[]) this.onFetchField(pos, this.rs);
    }

    protected Object fetchObject(int pos) throws SQLException {
        return this.onFetchField(pos, this.rs);
    }

}
