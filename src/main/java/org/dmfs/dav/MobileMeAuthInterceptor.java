package org.dmfs.dav;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.dmfs.util.Strings;

/**
 * A workaround for MobileMe implementations sending multiple challenges in one header.<br>
 * This implementation splits WWW-Authenticate headers starting with X-MobileMe at each comma that is followed by a Basic or Digest challenge.
 */
final class MobileMeAuthInterceptor implements HttpResponseInterceptor
{
	final DavClient client;
	final Pattern mobileMePattern;


	MobileMeAuthInterceptor(DavClient client)
	{
		this.client = client;
		mobileMePattern = Pattern.compile("\\s*basic\\s|\\s*digest\\s", Pattern.CASE_INSENSITIVE);
	}


	@Override
	public void process(HttpResponse response, HttpContext context)
	{
		if (!response.containsHeader("WWW-Authenticate"))
		{
			return;
		}
		Header[] authHeaders = response.getHeaders("WWW-Authenticate");
		for (Header authHeader : authHeaders)
		{
			if (authHeader.getValue().startsWith("X-MobileMe"))
			{
				// we detected a possibly bad header, scan it and every remainder split off from it
				do
				{
					String authHeaderValue = authHeader.getValue();
					int pos = 0;
					boolean inString = false;
					scan: while (true)
					{
						pos = Strings.indexOfAny(authHeaderValue, pos, ",\"\\");
						if (pos < 0)
						{
							// nothing left to split
							authHeader = null;
							break;
						}

						switch (authHeaderValue.charAt(pos))
						{
							case '\\':
								pos += 1; // skip escaped char
								break;
							case '\"':
								inString = !inString;
								break;
							case ',':
								// ignore comma inside a string, otherwise check following text for known tokens
								if (!inString && mobileMePattern.matcher(authHeaderValue.substring(pos + 1)).lookingAt())
								{
									// we've found a known token after this comma, replace the original header with a header with the value up
									// to the comma, followed by a header with the remaining value
									response.removeHeader(authHeader);
									response.addHeader(new BasicHeader(authHeader.getName(), authHeaderValue.substring(0, pos)));
									authHeader = new BasicHeader(authHeader.getName(), authHeaderValue.substring(pos + 1));
									response.addHeader(authHeader);
									break scan;
								}
								break;
							default:
								break;
						}
						pos += 1; // continue search
					}

				}
				while(authHeader != null);
			}
		}
	}
}
