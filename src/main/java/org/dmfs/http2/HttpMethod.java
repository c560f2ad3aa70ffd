package org.dmfs.http2;

/**
 * Constants for HTTP methods.
 * 
 */
public final class HttpMethod
{
	/** The "GET" method. */
	public final static HttpMethod GET = create("GET", true, true);
	/** The "HEAD" method. */
	public final static HttpMethod HEAD = create("HEAD", true, true);
	/** The "POST" method. */
	public final static HttpMethod POST = create("POST", false, false);
	/** The "PUT" method. */
	public final static HttpMethod PUT = create("PUT", false, true);
	/** The "DELETE" method. */
	public final static HttpMethod DELETE = create("DELETE", false, true);
	/** The "CONNECT" method. */
	public final static HttpMethod CONNECT = create("CONNECT", false, false);
	/** The "OPTIONS" method. */
	public final static HttpMethod OPTIONS = create("OPTIONS", true, true);
	/** The "TRACE" method. */
	public final static HttpMethod TRACE = create("TRACE", true, true);

	/**
	 * The method name.
	 */
	public final String name;

	/**
	 * Whether this method is safe, i.e. doesn't alter the state of the remote resource.
	 */
	public final boolean safe;

	/**
	 * Whether to expect the same response when issuing the same request multiple times.
	 */
	public final boolean idempotent;


	/**
	 * There is no equals override, so methods compare by identity and of("GET") is not GET. The
	 * constants carry the standard HTTP safe and idempotent flags; POST and CONNECT are neither.
	 */
	private HttpMethod(String name, boolean safe, boolean idempotent)
	{
		super();
		this.name = name;
		this.safe = safe;
		this.idempotent = idempotent;
	}


	private static HttpMethod create(String name, boolean safe, boolean idempotent)
	{
		return new HttpMethod(name, safe, idempotent);
	}


	/**
	 * Define a new method that is neither safe nor idempotent.
	 * 
	 * @param name
	 *            The method's name.
	 * @return A new {@link HttpMethod} object.
	 */
	public final static HttpMethod of(String name)
	{
		// Each call creates a distinct instance.
		return new HttpMethod(name, false, false);
	}


	/**
	 * Returns a new {@link HttpMethod} that is idempotent but not safe.
	 * 
	 * @param name
	 *            The method's name.
	 * @return A new {@link HttpMethod}.
	 */
	public final static HttpMethod ofUnsafeIdempotent(String name)
	{
		return new HttpMethod(name, false, true);
	}

	/**
	 * A {@link HttpMethod} that is idempotent and safe.
	 * 
	 * @param name
	 *            The methods name.
	 * @return A new {@link HttpMethod} object.
	 */
	public final static HttpMethod ofSafeIdempotent(String name)
	{
		return new HttpMethod(name, true, true);
	}
}
