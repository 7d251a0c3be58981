/*
 * Checks the local database helper in two ways: the ordering of the live incident list as
 * incidents are saved and re-saved, and organization lookups by parent id and by a name fragment.
 * setUp initializes the store and logs out before every test, so rows from earlier tests are gone.
 */
package com.pelrano.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;
import com.pelrano.models.Incident;
import com.pelrano.models.OrgsTreeEntity;

import io.realm.RealmResults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBHelperTest {

    @Before
    public void setUp() {
        // As StopitApp.onCreate does; the store outlives a test, so each starts from a logout.
        DBHelper.init(RuntimeEnvironment.getApplication());
        DBHelper.onLogout();
        DBHelper.clear(OrgsTreeEntity.class);
    }

    @Test
    public void incidentsOpenBeforeClosedThenNewestFirst() {
        DBHelper.save(new Incident(1, 42, "Closed", "first"));
        // The query runs before the later saves and is read again afterwards, so the assertion
        // also shows the results are live and include rows added after the query.
        RealmResults<Incident> incidents = DBHelper.getIncidentsList();
        DBHelper.save(new Incident(2, 42, "Open", "second"));
        DBHelper.save(new Incident(3, 42, "Closed", "third"));
        // Open sorts ahead of Closed, then higher ids come first. Id 2 is the only open one,
        // followed by closed ids 3 and 1.
        assertEquals(Arrays.asList(2L, 3L, 1L), ids(incidents));

        Incident closed = DBHelper.getIncidentCopyById(2);
        assertEquals(42, closed.getOrgId());
        closed.setStatus("Closed");
        DBHelper.save(closed);
        // After id 2 is closed and saved again, all three are closed, so plain id order applies:
        // 3, then 2, then 1.
        assertEquals(Arrays.asList(3L, 2L, 1L), ids(incidents));
    }

    @Test
    public void organizationTreeByParentAndByNameKey() {
        // as the server sends the tree (StopitActivity.onLoginSuccess saves it)
        DBHelper.save(Arrays.asList(new Gson().fromJson("["
                + "{\"org_id\": 11, \"org_name\": \"Lincoln High\", \"parent_org_id\": 10, \"is_parent\": true},"
                + "{\"org_id\": 12, \"org_name\": \"Washington Middle\", \"parent_org_id\": 10},"
                + "{\"org_id\": 13, \"org_name\": \"lincoln elementary\", \"parent_org_id\": 11}]", OrgsTreeEntity[].class)));

        // Only rows whose parent is 10 are returned. Row 13 hangs under 11, so it is left out
        // here.
        assertEquals(Arrays.asList(11L, 12L), orgIds(DBHelper.getOrgsTreeByParentId(10)));
        // "LIN" matches "Lincoln High" and also "lincoln elementary", which is a child of 11. So
        // the search ignores case and covers every level. "Washington Middle" does not match.
        assertEquals("case-insensitive, at any level", Arrays.asList(11L, 13L), orgIds(DBHelper.getOrgsTreeByNameKey("LIN")));
        assertEquals(0, DBHelper.getOrgsTreeByNameKey("oak").size());
    }

    private static List<Long> ids(List<Incident> incidents) {
        List<Long> ids = new ArrayList<>();
        for (Incident incident : incidents)
            ids.add(incident.getId());
        return ids;
    }

    private static List<Long> orgIds(List<OrgsTreeEntity> orgs) {
        List<Long> ids = new ArrayList<>();
        for (OrgsTreeEntity org : orgs)
            ids.add(org.getId());
        return ids;
    }
}
