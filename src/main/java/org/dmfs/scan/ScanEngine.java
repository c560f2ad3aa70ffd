/*
 * Drives a rule-based scan of an input stream. buildResult turns each rule added through addRule
 * into a step and registers the step keys with a KeyReader, which reports keys back through
 * scanKey. A step key goes to handleNewKey, which either advances the step and starts the scanners
 * made by its descriptor's factories, or closes the current ResultCollector, feeds the live
 * scanners one last time and restarts all steps. A scanner key lets the scanner's factory accept
 * it into a per-scanner token. All of these callbacks share the maps below, and rules added after
 * buildResult are not used.
 */
package org.dmfs.scan;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.index.Key;
import org.dmfs.index.KeyException;
import org.dmfs.index.KeyHandler;
import org.dmfs.index.KeyReader;
import org.dmfs.index.Node;
import org.dmfs.scan.core.Scanner;
import org.dmfs.scan.core.ScannerFactory;
import org.dmfs.scan.core.Token;
import org.dmfs.tags.range.ResultCollector;
import org.dmfs.tags.range.TagRangeDescriptor;
import org.dmfs.tags.range.TagRangeScanner;

/**
 * An engine for scanning multi byte sequences and build tags.
 */
public final class ScanEngine implements KeyHandler
{
    /**
     * Reads the stream and reports keys back through scanKey; every step key and scanner key is
     * added here.
     */
    private final KeyReader reader;
    private final Set rules;
    /**
     * Maps each step key to the step that produced it; entries are only added when absent, so a
     * key keeps its first step.
     */
    private final Map stepsByKey;
    /**
     * Maps each live scanner key to its scanner; a scanner may sit under several keys, which
     * removeScanner drops together.
     */
    private final Map scannersByKey;
    /**
     * ResultCollectors closed by handleNewKey when a rule rejects a step key, in closing order.
     */
    private final List results;
    /**
     * One step per rule, created in buildResult and registered again by activateSteps.
     */
    private final Set initialSteps;
    /**
     * Token of each scanner for the current match; created lazily in scanKey and cleared when a
     * step advances.
     */
    private final Map tokensByScanner;
    /**
     * Scanners started by the latest addScanners call; cleared there, not when a collector closes.
     */
    private final Set scanners;
    /**
     * Every token ever created, grouped by the factory that made it; passed to ScanResult.
     */
    private final Map tokensByFactory;
    /**
     * For each token, every collector it was added to; passed to ScanResult.
     */
    private final Map collectorsByToken;
    /**
     * Scanners still to be fed after a collector closed; a scanner listed twice is fed again, and
     * null means no such round is running.
     */
    private List orderedScanners;

    /**
     * Collector for the match in progress; consecutive accepted step keys share it until a
     * rejection sets it back to null.
     */
    private ResultCollector currentCollector;


    public ScanEngine(InputStream stream)
    {
        reader = new KeyReader(stream);
        rules = new HashSet();
        stepsByKey = new HashMap();
        scannersByKey = new HashMap();
        results = new ArrayList();
        initialSteps = new HashSet();
        tokensByScanner = new HashMap();
        scanners = new HashSet();
        tokensByFactory = new HashMap();
        collectorsByToken = new HashMap();
    }


    /**
     * Drops every key mapped to the scanner from both the reader and scannersByKey, removing
     * through the iterator so the map can change while it is walked.
     */
    private void removeScanner(Scanner scanner)
    {
        for (Iterator it = scannersByKey.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            if (scanner == entry.getValue())
            {
                reader.remove((Node) entry.getKey());
                it.remove();
            }
        }

        scanners.remove(scanner);
    }


    /**
     * Starts one scanner per factory in the step's descriptor and registers each scanner's first
     * key, as a child of the matched key when one is given. Calling nextKey here can move a
     * scanner's state, as PrefixScanner does from DEFAULT to START.
     */
    private void addScanners(TagRangeScanner step, Key key) throws KeyException
    {
        scanners.clear();

        // create scanners for this state

        Set entries = new HashSet();

        for (Iterator it = step.getDescriptor().getTags().iterator(); it.hasNext();)
        {
            ScannerFactory factory = (ScannerFactory) it.next();
            entries.add(factory.createScanner(this));
        }

        // register new scanners

        for (Iterator it = entries.iterator(); it.hasNext();)
        {
            Scanner scanner = (Scanner) it.next();
            final Key nextKey = scanner.nextKey();
            if (key != null)
            {
                key.addChild(nextKey);
            }
            reader.add(nextKey);
            scannersByKey.put(nextKey, scanner);
            scanners.add(scanner);
        }
    }


    /**
     * Handles the match of a scanner.
     * 
     * @param key
     *            The matched key.
     */
    private void handleNewKey(Key key) throws KeyException
    {
        // lookup the step

        TagRangeScanner step = (TagRangeScanner) stepsByKey.get(key);

        TagRangeDescriptor rule = step.getDescriptor();

        // create a new state if necessary

        if (currentCollector == null)
        {
            currentCollector = rule.createState();
        }

        // offer the matched key to the state

        final int position = reader.position();

        // A rejected key ends the match: the collector is stored, the live scanners get a last
        // feed, their tokens are attached to the collector, and all steps restart from this key.
        if (!rule.handleMatch(currentCollector, step, key, position))
        {
            // not matched

            reader.remove(key);

            results.add(currentCollector);

            // feed our scanners

            orderedScanners = new ArrayList(scanners);

            // orderedScanners is filled before feeding because a fed DigestScanner whose key is
            // finished appends itself to it; a copy of scanners is iterated.
            for (Iterator it = new ArrayList(scanners).iterator(); it.hasNext();)
            {
                Scanner scanner = (Scanner) it.next();

                Token token = (Token) tokensByScanner.get(scanner);

                scanner.feed(this);
            }

            // Each token of this match is added to the collector and the collector is recorded
            // under the token, so a token reached by several matches lists all of their
            // collectors.
            for (Iterator it = tokensByScanner.values().iterator(); it.hasNext();)
            {
                Token token = (Token) it.next();

                currentCollector.add(token);

                List tokens = (List) collectorsByToken.get(token);

                if (tokens == null)
                {
                    tokens = new ArrayList();
                    collectorsByToken.put(token, tokens);
                }

                tokens.add(currentCollector);
            }

            currentCollector = null;

            try
            {
                // A failure while restarting the steps is printed, not passed on, and the
                // collector stays in results.
                activateSteps(key);
            }
            catch (KeyException e)
            {
                e.printStackTrace();
            }

            return;
        }

        // On an accepted key the reader is reset and the previous scanners' tokens are forgotten
        // before the step's next key and new scanners are added.
        reader.reset();

        tokensByScanner.clear();
        orderedScanners = null;

        // post the next step into the queue

        final Key nextScanner = step.nextScanner();

        if (!stepsByKey.containsKey(nextScanner))
        {
            stepsByKey.put(nextScanner, step);
        }

        reader.add(nextScanner);

        // Scanners start only after the step's next key is added, with the matched key as their
        // parent.
        addScanners(step, key);
    }


    /**
     * Registers one key per initial step: the step that owns the given key advances to its next
     * scanner, and every other step registers its current scanner and is then reset. With a null
     * key, as from buildResult, no step owns it, so each step registers its current key and
     * resets.
     */
    private void activateSteps(Key key) throws KeyException
    {
        TagRangeScanner step = (TagRangeScanner) stepsByKey.get(key);

        for (Iterator it = initialSteps.iterator(); it.hasNext();)
        {
            TagRangeScanner initialStep = (TagRangeScanner) it.next();

            final boolean activeScanner = initialStep == step;
            final Key nextKey;
            if (activeScanner)
            {
                nextKey = initialStep.nextScanner();
            }
            else
            {
                nextKey = initialStep.currentScanner();
            }

            reader.add(nextKey);

            if (!stepsByKey.containsKey(nextKey))
            {
                stepsByKey.put(nextKey, initialStep);
            }

            if (key != null)
            {
                key.addChild(nextKey);
            }

            if (!activeScanner)
            {
                initialStep.reset();
            }
        }

    }


    /**
     * Returns the pending list, or null when no round runs; both feed call sites in this class set
     * it before feeding.
     */
    public final List getOrderedScanners()
    {
        return orderedScanners;
    }


    public final ScanEngine addRule(TagRangeDescriptor rule)
    {
        rules.add(rule);
        return this;
    }


    /**
     * Dispatches a key from the reader: scanner keys are checked first, then step keys, and keys
     * found in neither map are rejected.
     */
    @Override
    public final void scanKey(Key key)
    {
        if (key.bytes().length == 0)
        {
            // nothing to do here
            return;
        }

        if (scannersByKey.get(key) != null)
        {
            try
            {
                final Scanner scanner = (Scanner) scannersByKey.get(key);
                final ScannerFactory factory = scanner.getFactory();

                // Each scanner gets one token per match, created on its first key and also filed
                // under its factory.
                Token token = (Token) tokensByScanner.get(scanner);
                if (token == null)
                {
                    token = factory.createToken();
                    tokensByScanner.put(scanner, token);

                    List tokens = (List) tokensByFactory.get(factory);

                    if (tokens == null)
                    {
                        tokens = new ArrayList(1024);
                        tokensByFactory.put(factory, tokens);
                    }

                    tokens.add(token);
                }

                final int position = reader.position();

                // A rejected key ends the scanner; TextFactory rejects once it has stored the full
                // text.
                if (!factory.tryAccept(token, scanner, key))
                {
                    removeScanner(scanner);
                }
                else
                {
                    // nextKey may change scanner state (PrefixScanner moves from START to END), so
                    // it is called only after the key was accepted.
                    final Key nextKey = scanner.nextKey();
                    // DigestScanner returns the same key every time, so its registration is kept
                    // as it is.
                    if (scannersByKey.containsKey(nextKey) || key == nextKey)
                    {
                        // the consumer did not return the next key, we do not have to remove anything
                    }
                    else
                    {
                        // The new key replaces the old one: it is mapped and chained under the old
                        // key before the old key is discarded and unregistered.
                        scannersByKey.put(nextKey, scanner);

                        try
                        {
                            key.addChild(nextKey);
                        }
                        catch (KeyException e)
                        {
                            e.printStackTrace();
                        }

                        reader.add(nextKey);

                        // remove the old key, we don't need it anymore
                        key.discard();
                        reader.remove(key);
                        scannersByKey.remove(key);

                    }

                }

                // During a round after a collector closed, each scanner key uses up one list
                // entry. Example with [A, D, D]: a key of D removes one D and feeds D again
                // because D is still listed, while a key of A removes A's entry and also the
                // scanner A.
                if (orderedScanners != null && !orderedScanners.isEmpty())
                {
                    Scanner currentScanner = scanner;

                    // When only one entry is left, the round ends and this scanner is removed.
                    if (orderedScanners.size() == 1)
                    {
                        orderedScanners = null;
                        removeScanner(currentScanner);
                    }
                    else
                    {
                        orderedScanners.remove(currentScanner);

                        if (orderedScanners.contains(currentScanner))
                        {
                            token = (Token) tokensByScanner.get(currentScanner);

                            reader.position();

                            currentScanner.feed(this);
                        }
                        else
                        {
                            removeScanner(currentScanner);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure while handling a scanner key is printed and the key counts as
                // handled.
                e.printStackTrace();
            }
            return;
        }

        if (stepsByKey.get(key) != null)
        {
            try
            {
                handleNewKey(key);
            }
            catch (KeyException e)
            {
                System.err.println("A scanner exception occured.");
                e.printStackTrace();
                // A KeyException from step handling is passed on to the caller unchecked.
                throw new IllegalStateException("A scanner exception occured.", e);
            }

            return;
        }

        throw new IllegalArgumentException("Unknown scanner: " + key);
    }


    /**
     * Turns each rule into its initial step and registers the step keys with no parent, then lets
     * the reader run over the stream, which calls scanKey; the collected maps go into ScanResult
     * after read returns.
     */
    public final ScanResult buildResult() throws IOException, KeyException
    {
        for (Iterator rulesIterator = rules.iterator(); rulesIterator.hasNext();)
        {
            TagRangeDescriptor rule = (TagRangeDescriptor) rulesIterator.next();

            initialSteps.add(rule.createScanner(this));
        }

        activateSteps(null);

        reader.read();

        return new ScanResult(results, tokensByFactory, collectorsByToken);
    }
}
