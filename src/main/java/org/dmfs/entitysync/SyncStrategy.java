package org.dmfs.entitysync;

/**
 * The rule that decides a conflict, i.e. an entity that has been changed on both sides since the last sync.
 */
public final class SyncStrategy
{
	/**
	 * The server's version wins a conflict.
	 */
	public final static int SERVER_WINS = 1;

	/**
	 * The client's version wins a conflict.
	 */
	public final static int CLIENT_WINS = 2;

	private final int strategy;


	/**
	 * Create a strategy.
	 * 
	 * @param strategy
	 *            {@link #SERVER_WINS} or {@link #CLIENT_WINS}.
	 */
	public SyncStrategy(int strategy)
	{
		this.strategy = strategy;
	}


	/**
	 * Returns whether the server's version wins a conflict.
	 */
	public boolean serverWins()
	{
		return strategy != CLIENT_WINS;
	}
}
