package valtator.data.report;

import valtator.data.DataSet;
import valtator.data.uds.AIDataSource;

/**
 * A {@code DataSet} whose rows come from an {@code AIDataSource} given to {@link #init}.
 * Subclasses set up the data source.
 */
public abstract class UserClassDataSet implements DataSet {

    /**
     * Set only by init. close allows it to be unset, but every other method dereferences it and
     * requires init to have run.
     */
    private AIDataSource userImpl;

    /**
     * Initializes the data source, fetches its data and builds the data set. The data set is built
     * only when both the initialization and the fetch succeed; otherwise reading it throws.
     * <p>
     * @param userImpl The data source supplying the rows.
     * @param params The parameter values passed to the data source.
     */
    protected void init(AIDataSource userImpl, String[] params) {
        // Stored before the calls below, so close can still release a source whose initialization
        // or fetch failed.
        this.userImpl = userImpl;
        // fetchData runs only when init returned true, and makeDataSet only when both did.
        if (userImpl.init(params) && userImpl.fetchData()) {
            userImpl.makeDataSet();
        }
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    public void fetchRow() throws Exception {
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    public void fetchInit() {
    }

    /**
     * The navigation and getter methods are final and only delegate, so subclasses change rows
     * through the data source, not here.
     */
    @Override
    public final boolean next() throws Exception {
        return this.userImpl.next();
    }

    @Override
    public final boolean absolute(int pos) throws Exception {
        return this.userImpl.absolute(pos);
    }

    @Override
    public final void beforeFirst() throws Exception {
        this.userImpl.beforeFirst();
    }

    @Override
    public final boolean isAfterLast() throws Exception {
        return this.userImpl.isAfterLast();
    }

    public final boolean isBeforeFirst() throws Exception {
        return this.userImpl.isBeforeFirst();
    }

    @Override
    public final boolean previous() throws Exception {
        return this.userImpl.previous();
    }

    public final int getRow() throws Exception {
        return this.userImpl.getRow();
    }

    public final boolean isEmpty() throws Exception {
        return this.userImpl.isEmpty();
    }

    public final boolean isAvailableRow() throws Exception {
        return this.userImpl.isAvailableRow();
    }

    @Override
    public void close() {
        if (this.userImpl != null) {
            this.userImpl.close();
        }
    }

    @Override
    public final long getLong(int pos) throws Exception {
        return this.userImpl.getLong(pos);
    }

    @Override
    public final double getDouble(int pos) throws Exception {
        return this.userImpl.getDouble(pos);
    }

    @Override
    public final String getString(int pos) throws Exception {
        return this.userImpl.getString(pos);
    }

    @Override
    public final String getLargeString(int pos) throws Exception {
        return this.userImpl.getLargeString(pos);
    }

    @Override
    public final boolean getBoolean(int pos) throws Exception {
        return this.userImpl.getBoolean(pos);
    }

    @Override
    public final byte[] getBinary(int pos) throws Exception {
        return this.userImpl.getBinary(pos);
    }

    @Override
    public final byte[] getLargeBinary(int pos) throws Exception {
        return this.userImpl.getLargeBinary(pos);
    }

    @Override
    public final Object getObject(int pos) throws Exception {
        return this.userImpl.getObject(pos);
    }

}
