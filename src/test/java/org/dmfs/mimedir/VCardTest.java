/*
 * Parses a vCard 3.0 text into a VCard through MimeDirParser and EntityFactory, checks its typed
 * entities, writes the card back and reparses the output. Other tests build a card from entities
 * and read a 2.1 card that begins with a byte order mark. setUp calls VCard.initialize before each
 * test. The PHOTO bytes are base64-encoded into CARD in a static block, and checkCard decodes them
 * again to compare.
 */
package org.dmfs.mimedir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.junit.Before;
import org.junit.Test;


/**
 * Reads and writes vCards (RFC 6350, vCard 3.0) the way the CardDAV client does.
 */
public class VCardTest
{
	/**
	 * Each byte is i*7 cut to 8 bits, so the values wrap; for example index 40 gives 280, which is
	 * stored as 24.
	 */
	private final static byte[] PHOTO = new byte[120];

	static
	{
		for (int i = 0; i < PHOTO.length; i++)
		{
			PHOTO[i] = (byte) (i * 7);
		}
	}

	private final static String CARD;

	static
	{
		// The 120 bytes encode to 160 base64 characters. The loop cuts them into lines of 60, 60
		// and 40, and starts each line after the first with CRLF and a space, which is the vCard
		// fold.
		String photo = Base64.getEncoder().encodeToString(PHOTO);
		StringBuilder folded = new StringBuilder("PHOTO;ENCODING=b;TYPE=JPEG:");
		for (int i = 0; i < photo.length(); i += 60)
		{
			folded.append(i == 0 ? "" : "\r\n ").append(photo, i, Math.min(photo.length(), i + 60));
		}
		// ADR and NOTE are folded in the middle of a word ("U"/"SA" and "vCar"/"d"), so unfolding
		// must join the pieces with nothing between them; the item1 prefix groups EMAIL with
		// X-ABLABEL.
		CARD = "BEGIN:VCARD\r\n" + "VERSION:3.0\r\n" + "N:Doe;Jane;Q.;Dr.;PhD\r\n" + "FN:Dr. Jane Q. Doe\\, PhD\r\n"
			+ "ORG:Example\\, Inc.;Research;Lab 5\r\n" + "ADR;TYPE=WORK,PREF:;;123 Main St\\nSuite 4;Springfield;IL;62701;U\r\n"
			+ " SA\r\n" + "TEL;TYPE=WORK,VOICE:+1-555-0100\r\n" + "TEL;TYPE=CELL:+1-555-0199\r\n" + "item1.EMAIL;TYPE=INTERNET:jane@example.com\r\n"
			+ "item1.X-ABLABEL:private\r\n" + "EMAIL;TYPE=INTERNET,WORK:j.doe@work.example.com\r\n" + "CATEGORIES:Friends,Work\\,Old\r\n"
			+ "BDAY:1980-04-01\r\n" + "NOTE:A note that is long enough to be folded over more than one line of the vCar\r\n"
			+ " d\r\n" + folded + "\r\n" + "UID:card-1\r\n" + "END:VCARD\r\n";
	}


	@Before
	public void setUp()
	{
		VCard.initialize();
	}


	/**
	 * Reads one top-level entity from the UTF-8 bytes of the text and casts it to VCard.
	 */
	private static VCard read(String data) throws Exception
	{
		MimeDirParser parser = new MimeDirParser(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), "UTF-8", 0x1f | 128);
		return (VCard) EntityFactory.readEntity(parser, 0x1f | 128);
	}


	@Test
	public void parseAndWriteBack() throws Exception
	{
		VCard card = read(CARD);
		checkCard(card);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		card.writeTo(out);
		String written = out.toString("UTF-8");
		// Each written line must fit in 75 UTF-8 bytes.
		for (String line : written.split("\r\n"))
		{
			assertTrue(line, line.getBytes(StandardCharsets.UTF_8).length <= 75);
		}
		// The group prefix and the multi-valued TYPE parameter are written back as they were read.
		assertTrue(written, written.contains("\r\nitem1.EMAIL;TYPE=INTERNET:jane@example.com\r\n"));
		assertTrue(written, written.contains("\r\nTEL;TYPE=WORK,VOICE:+1-555-0100\r\n"));
		assertEquals("text/vcard; charset=utf-8", card.getContentType());

		VCard again = read(written);
		checkCard(again);
		// Writing the reparsed card must give exactly the text it was read from.
		assertEquals(written, again.toString());
	}


	private static void checkCard(VCard card)
	{
		StructuredTextEntity name = (StructuredTextEntity) card.getEntity("N");
		// N keeps all five parts, in order.
		assertArrayEquals(new String[] { "Doe", "Jane", "Q.", "Dr.", "PhD" }, name.getValues());
		assertFalse(name.isEmpty());
		assertEquals("Dr. Jane Q. Doe, PhD", ((TextEntity) card.getEntity("FN")).getValue());

		StructuredTextEntity org = (StructuredTextEntity) card.getEntity("ORG");
		assertEquals("Example, Inc.", org.getValue(0));
		assertEquals("Lab 5", org.getValue(2));
		// ORG has three parts, so index 3 yields null rather than an error.
		assertNull(org.getValue(3));

		StructuredTextEntity adr = (StructuredTextEntity) card.getEntity("ADR");
		// The folded "U" and "SA" join to USA, and the escaped newline in the street becomes a
		// real newline.
		assertArrayEquals(new String[] { "", "", "123 Main St\nSuite 4", "Springfield", "IL", "62701", "USA" }, adr.getValues());
		// getParameter returns only the first value of TYPE=WORK,PREF.
		assertEquals("WORK", adr.getParameter("TYPE"));

		List tels = card.getEntities("TEL");
		assertEquals(2, tels.size());
		assertEquals("+1-555-0199", ((TextEntity) tels.get(1)).getValue());
		assertEquals("CELL", ((TextEntity) tels.get(1)).getParameter("TYPE"));

		List emails = card.getEntities("EMAIL");
		assertEquals(2, emails.size());
		// The item1 prefix becomes the first EMAIL's group; the second EMAIL has none.
		assertEquals("item1", ((MimeDirEntity) emails.get(0)).getGroup());
		assertNull(((MimeDirEntity) emails.get(1)).getGroup());
		assertEquals("private", ((TextEntity) card.getEntity("X-ABLABEL")).getValue());

		TextListEntity categories = (TextListEntity) card.getEntity("CATEGORIES");
		// The escaped comma keeps Work,Old as one category.
		assertArrayEquals(new String[] { "Friends", "Work,Old" }, categories.getValues(","));
		assertEquals("1980-04-01", ((TextEntity) card.getEntity("BDAY")).getValue());
		assertEquals("A note that is long enough to be folded over more than one line of the vCard",
			((TextEntity) card.getEntity("NOTE")).getValue());

		TextEntity photo = (TextEntity) card.getEntity("PHOTO");
		assertArrayEquals(PHOTO, Base64.getDecoder().decode(photo.getValue()));
		assertEquals("JPEG", photo.getParameter("TYPE"));
	}


	@Test
	public void buildAndSplitCategories() throws Exception
	{
		VCard card = new VCard(0x1d | 128);
		// An N made of one empty string counts as empty; setEntity then puts a two-part name in
		// its place.
		card.addEntity(VCard.createEntity("", "N", new String[] { "" }));
		assertTrue(((StructuredTextEntity) card.getEntity("N")).isEmpty());
		card.setEntity(VCard.createEntity("", "N", new String[] { "Doe", "John;Jr" }));
		card.addEntity(VCard.createEntity("", "CATEGORIES", "A,B"));
		card.addEntity(VCard.createEntity("", "CATEGORIES", "C"));
		// Passing the list of both CATEGORIES entities to createEntity gives one entity whose
		// values are "A,B" and "C", and after setEntity it is the only CATEGORIES in the card.
		card.setEntity(VCard.createEntity("", "CATEGORIES", card.getEntities("CATEGORIES")));

		assertEquals(1, card.getEntities("CATEGORIES").size());
		TextListEntity merged = (TextListEntity) card.getEntity("CATEGORIES");
		assertArrayEquals(new String[] { "A,B", "C" }, merged.getValues(","));

		// split yields one entity per value, and the comma inside "A,B" is escaped when that
		// entity is written.
		TextListEntity[] split = merged.split(",");
		assertEquals(2, split.length);
		assertEquals("CATEGORIES:A\\,B\r\n", split[0].toString());
		assertEquals(Arrays.asList("C"), Arrays.asList(split[1].getValues(",")));

		String text = card.toString();
		// The written card begins with N, with no VERSION line. The semicolon in John;Jr is
		// escaped, so it reparses as a single second part.
		assertTrue(text, text.startsWith("BEGIN:VCARD\r\nN:Doe;John\\;Jr\r\n"));
		assertEquals("John;Jr", ((StructuredTextEntity) read(text).getEntity("N")).getValue(1));
	}


	@Test
	public void vCard21TypesAndByteOrderMark() throws Exception
	{
		// The three characters, taken as ISO-8859-1, give the UTF-8 byte order mark before BEGIN;
		// the lines end with bare LF.
		byte[] data = "\u00ef\u00bb\u00bfBEGIN:VCARD\nVERSION:2.1\nTEL;WORK;VOICE:123\nEND:VCARD\n".getBytes(StandardCharsets.ISO_8859_1);
		// The bytes go through MimeDirInputStream, and the card still parses with the byte order
		// mark in front.
		MimeDirParser parser = new MimeDirParser(new MimeDirInputStream(new ByteArrayInputStream(data)), "UTF-8", 0x1f);
		VCard card = (VCard) EntityFactory.readEntity(parser, 0x1f);
		TextEntity tel = (TextEntity) card.getEntity("TEL");
		assertEquals("123", tel.getValue());
		// The bare 2.1 type names WORK and VOICE are written as TYPE=WORK,VOICE, characters 4 to
		// 18 of the TEL line.
		assertEquals("TYPE=WORK,VOICE", tel.toString().substring(4, 19));
		// Once the input is used up, a further readEntity returns null.
		assertNull(EntityFactory.readEntity(parser, 0x1f));
	}
}
