package org.dmfs.dav;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;


/**
 * The connection manager of {@link DavClient}: its addresses keep the host as the URL names it. httpclient hands {@link TlsSocketFactory} the name of
 * the resolved address, which for an IP address is its reverse lookup (127.0.0.1 gives "localhost"), so the host name check would fail against a
 * certificate that names the address.
 */
final class HostKeepingConnManager extends SingleClientConnManager implements DnsResolver
{
	HostKeepingConnManager(HttpParams params, SchemeRegistry registry)
	{
		super(params, registry);
	}


	@Override
	protected ClientConnectionOperator createConnectionOperator(SchemeRegistry registry)
	{
		return new DefaultClientConnectionOperator(registry, this);
	}


	@Override
	public InetAddress[] resolve(String host) throws UnknownHostException
	{
		InetAddress[] addresses = InetAddress.getAllByName(host);
		for (int i = 0; i < addresses.length; ++i)
		{
			addresses[i] = InetAddress.getByAddress(host, addresses[i].getAddress());
		}
		return addresses;
	}
}
