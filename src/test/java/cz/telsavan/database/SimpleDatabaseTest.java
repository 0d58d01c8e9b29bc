package cz.telsavan.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;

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
}
