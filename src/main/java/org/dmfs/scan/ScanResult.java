package org.dmfs.scan;

import java.util.List;
import java.util.Map;

/**
 * The result of {@link ScanEngine#buildResult()}.
 */
public final class ScanResult
{
    /**
     * The {@link org.dmfs.tags.range.ResultCollector}s of all ranges found, in the order of the input.
     */
    public final List collectors;

    /**
     * Maps each {@link org.dmfs.scan.core.ScannerFactory} to the list of {@link org.dmfs.scan.core.Token}s it produced.
     */
    public final Map tokensByFactory;

    /**
     * Maps each {@link org.dmfs.scan.core.Token} to the list of {@link org.dmfs.tags.range.ResultCollector}s that contain an equal token.
     */
    public final Map collectorsByToken;


    public ScanResult(List collectors, Map tokensByFactory, Map collectorsByToken)
    {
        this.collectors = collectors;
        this.tokensByFactory = tokensByFactory;
        this.collectorsByToken = collectorsByToken;
    }
}
