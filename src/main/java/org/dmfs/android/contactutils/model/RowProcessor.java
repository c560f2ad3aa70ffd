package org.dmfs.android.contactutils.model;

/**
 * Processor for rows.
 * 
 */
public abstract class RowProcessor
{
    /**
     * An iterator for the rows that should be processed.
     */
    protected RowIterator rows;
    /**
     * Only stop() sets this flag and nothing clears it, so after a stop a later call to process()
     * handles no rows and only calls onFinished().
     */
    private boolean stopped;


    public RowProcessor(RowIterator rows)
    {
        this.rows = rows;
    }


    /**
     * Start processing the rows in {@link #rows}.
     */
    public void process()
    {
        // With a null iterator nothing is processed and onFinished() is not called either.
        if (null != this.rows)
        {
            while (!this.stopped && this.rows.hasNext())
            {
                Row[] row = this.rows.next();
                // The returned status does not end the loop; only stop() or the end of the rows
                // does.
                processRow(row);
            }
            // This also runs after an early stop, not just when all rows are used up.
            onFinished();
        }
    }


    /**
     * Process a single row.
     * 
     * @param row
     *            The next row to process.
     * @return The status of the processing.
     */
    protected abstract boolean processRow(Row[] row);


    /**
     * Will be called once the last row was processed.
     */
    protected void onFinished()
    {
        // nothing to do here
    }


    /**
     * Stops the current processing. No further rows will be processed after the current call of {@link #processRow(Row[])} returns.
     */
    public final void stop()
    {
        this.stopped = true;
    }
}
