/*
 * Lets the user choose a service provider from an XML resource, then forwards to this package's
 * setup activity for that provider. onCreate reads the resource id from this activity's
 * "dmfs.org.PROVIDERS" meta-data and parses it with XmlObjectParser using the Provider registry.
 * It shows the resulting list through a ProvidersAdapter. A tapped row starts the setup action
 * with the provider's first service URL as data. The setup result is passed back as this
 * activity's result, and the chooser finishes on success or when only one provider is listed.
 */
package org.dmfs.carddav.lib;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.asd.discovery.Provider;
import org.dmfs.android.asd.discovery.Service;
import org.dmfs.android.info.HtmlAsset;
import org.dmfs.android.info.InfoDialog;
import org.dmfs.android.info.StringResource;
import org.dmfs.xml.parser.XmlObjectParser;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.android.resources.ResourceResolver;
import org.xmlpull.v1.XmlPullParserException;


/**
 * This class adds an account setup activity. Its purpose is choosing the desired provider and then forward to the real setup activity.
 */
public class AccountChooserActivity2 extends AccountAuthenticatorActivity implements AdapterView.OnItemClickListener
{

	/**
	 * Created in onCreate and read by the click handler and onActivityResult.
	 */
	private ProvidersAdapter adapter;
	/**
	 * Starts as an empty list, so the adapter still gets a list if parsing throws before the
	 * parsed list replaces it.
	 */
	private List providers = new ArrayList(10);


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		this.setResult(resultCode, data);
		if (resultCode == Activity.RESULT_OK || adapter.getCount() == 1)
		{
			this.finish();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.accountChooser);

		ListView listView = (ListView) findViewById(android.R.id.list);

		try
		{
			// GET_META_DATA is requested so that activityInfo.metaData is filled in; it holds the
			// resource id of the provider XML.
			ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(),
				PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);

			Resources r = getResources();

			XmlResourceParser xml = r.getXml(activityInfo.metaData.getInt("dmfs.org.PROVIDERS"));
			XmlObjectParser parser = new XmlObjectParser(xml, new ResourceResolver(r));

			// The registry must be set before parse so the parser can build Provider objects from
			// the XML elements.
			parser.useRegistry(Provider.registry);
			providers = (List) parser.parse(Provider.providersProperty, new ParserContext());

		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Each failure is only printed, and the earlier empty list is kept, so the chooser
			// still opens.
			e.printStackTrace();
		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ParserException e)
		{
			e.printStackTrace();
		}

		// The adapter is built after parsing, so it gets either the parsed providers or the empty
		// list.
		adapter = new ProvidersAdapter(this, this, providers);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.accountChooser, menu);
		return true;
	}


	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// Only the first service of the chosen provider is used; its URL is converted with
		// toASCIIString, which percent-encodes non-ASCII characters, before it is parsed as the
		// intent's data Uri.
		Provider provider = adapter.getProvider(position);
		// The launching intent's extras are carried over to the setup activity unchanged.
		Bundle data = new Bundle(getIntent().getExtras());
		// add start activity intent
		Intent intent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT",
			Uri.parse(((Service) provider.services.get(0)).url.toASCIIString()));
		// Restricting the intent to this package keeps the setup action from resolving to another
		// app's activity.
		intent.setPackage(getPackageName());
		intent.putExtras(data);
		this.startActivityForResult(intent, 0);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The about item shows the bundled about.html asset and the aboutInfo string in one
		// dialog; any other item goes to the default handling.
		if (item.getItemId() == ItemIds.about)
		{
			final InfoDialog aboutHandler = new InfoDialog(this);
			aboutHandler.init();
			aboutHandler.add(HtmlAsset.fromAsset("about.html"));
			aboutHandler.add(StringResource.fromId(ResourceIds.aboutInfo));
			aboutHandler.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
