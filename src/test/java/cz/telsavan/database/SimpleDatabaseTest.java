package cz.telsavan.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleDatabaseTest {

    public static class Note extends SimpleTable {
        @DbColumn(index = 1) public String text;
        @DbColumn(index = 2) public int stars;
    }

    public static class Book extends SimpleTable {
        @DbColumn(index = 1) public String title;
    }

    /** A column read and written through its getter and setter. */
    public static class Author extends SimpleTable {
        private String name;
        @DbColumnMethod(index = 1) public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        private boolean alive;
        @DbColumnMethod(index = 2) public boolean getAlive() { return alive; }
        public void setAlive(boolean alive) { this.alive = alive; }
    }

    @Test
    public void insertsListsUpdatesAndRemovesRows() {
        SimpleDatabase db = new SimpleDatabase("notes.db", 1);
        db.registerTable(Note.class);
        db.openWritable(RuntimeEnvironment.getApplication());
        Note note = new Note();
        note.text = "hello";
        note.stars = 3;
        db.insert(note);
        note.stars = 5;
        db.update(note);
        List<Note> notes = db.list(Note.class, null);
        assertEquals(1, notes.size());
        assertEquals("hello", notes.get(0).text);
        assertEquals(5, notes.get(0).stars);
        db.removeFrom(Note.class, "stars = ?", new String[] {"5"});
        assertEquals(0, db.getRowCount(Note.class));
    }

    @Test
    public void linkTableListsBothSidesAndDeletes() {
        SimpleDatabase db = new SimpleDatabase("books.db", 1);
        db.registerTable(Book.class);
        db.registerTable(Author.class);
        LinkTable<Book, Author> links = db.createLinkTable("App", Book.class, Author.class);
        db.openWritable(RuntimeEnvironment.getApplication());
        Book a = new Book(), b = new Book();
        a.title = "A";
        b.title = "B";
        Author x = new Author(), y = new Author();
        x.setName("X");
        y.setName("Y");
        for (SimpleTable row : Arrays.asList(a, b, x, y)) db.insert(row);
        links.insert(a, x);
        links.insert(b, x);
        links.insert(a.getColumnId(), y.getColumnId());
        links.insert(a, x); // a repeated link is ignored

        assertEquals(2, links.listLeftWhereRight(x.getColumnId()).size());
        List<Author> ofA = links.listRightWhereLeft(a.getColumnId());
        assertEquals(2, ofA.size());
        assertEquals("X", ofA.get(0).getName());
        Cursor c = links.listLeftWhereRightAsCursor(y.getColumnId());
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(2, links.deleteByLeft((int) a.getColumnId()));
        assertEquals(1, links.listLeftWhereRight(x.getColumnId()).size());
    }

    @Test
    public void dataFormatProxyTurnsRowsIntoCursorsAndBack() {
        SimpleDatabase db = new SimpleDatabase("proxy.db", 1);
        db.registerTable(Note.class);
        db.registerTable(Author.class);
        SimpleTableDataFormatProxy proxy = db.getDataFormatProxy();
        Note note = new Note();
        note.text = "t";
        note.stars = 4;
        note.setColumnId(7);
        Author author = new Author();
        author.setName("N");
        author.setAlive(true);

        List<Note> notes = proxy.parseCursor(proxy.createCursor(Note.class, Arrays.asList(note)), Note.class);
        assertEquals(7, notes.get(0).getColumnId());
        assertEquals("t", notes.get(0).text);
        assertEquals(4, notes.get(0).stars);
        Cursor authors = proxy.createCursor(Author.class, Arrays.asList(author));
        Author parsed = proxy.parseCursor(authors, Author.class).get(0);
        assertEquals("N", parsed.getName());
        assertTrue(parsed.getAlive());
        assertEquals("N", proxy.prepareContentValues(author, Author.class).getAsString("Name"));
        assertEquals(Author.class, proxy.getTableClassFromName("Author"));
        assertNull(proxy.parseCursor(authors, Book.class));
    }

    @Test
    public void unregisteredTablesAndUnsavedRowsAreRefused() {
        SimpleDatabase db = new SimpleDatabase("empty.db", 1);
        db.registerTable(Note.class);
        db.openWritable(RuntimeEnvironment.getApplication());
        assertNull(db.list(Book.class, null));
        assertEquals(-1, db.getRowCount(Book.class));
        assertEquals(-1, db.removeFrom(Book.class, null, null));
        try {
            db.update(new Note());
            fail();
        } catch (SimpleDatabase.NoRecordForUpdateException expected) {
        }
    }
}
