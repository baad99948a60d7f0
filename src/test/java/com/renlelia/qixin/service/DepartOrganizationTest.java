/*
 * Checks the import of an org file, a gzipped tar holding one JSON entry, by
 * DepartOrganization.decodeContactFile into a fresh user store. The first file carries a
 * department, its member list and two users, and the test then reads the result back through the
 * department, membership, vcard and position helpers. A second file lists only bob, with no
 * tenements, and his position must go while alice's stays. orgFile writes each archive into the
 * cache directory and returns it; user builds the JSON of one user.
 */
package com.renlelia.qixin.service;

import android.content.Context;

import com.renlelia.qixin.providers.ContactVsGroupHelper;
import com.renlelia.qixin.providers.DepartmentHelper;
import com.renlelia.qixin.providers.OrgUpdateListHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.providers.VcardHelper;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The directory refresh: the server's org file, a tar.gz of JSON, imported into the user's store. */
@RunWith(RobolectricTestRunner.class)
public class DepartOrganizationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File orgFile(String name, String json) throws Exception {
        File file = new File(context.getCacheDir(), name);
        // The JSON is written with single quotes to keep it readable, so every ' becomes " first
        // and only then every backtick becomes ', which is how "Bob O`Neil" reaches the file as
        // Bob O'Neil; swapping the two replaces would turn the backtick into a double quote.
        byte[] data = json.replace('\'', '"').replace('`', '\'').getBytes(StandardCharsets.UTF_8);
        // Closing the tar stream also finishes the gzip stream and the file, so the archive is
        // complete only after this block.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(file)))) {
            TarArchiveEntry entry = new TarArchiveEntry("part1.json");
            // The tar header holds the entry's length, so the size is set before putArchiveEntry
            // and equals the bytes written below.
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        return file;
    }

    /**
     * tenements is pasted in as the inner text of the array, so an empty string gives an empty
     * tenements list; mobile and versions are the same for every user.
     */
    private static String user(String jid, String name, String tenements) {
        return "{'jid':'" + jid + "','name':'" + name + "','mobile':'13800000009','version':'2','mainVersion':'1',"
                + "'tenements':[" + tenements + "]}";
    }

    @Test
    public void orgFileFillsDepartmentsMembersCardsAndPositionsAndDropsStalePositions() throws Exception {
        // Starts from a fresh database so rows from earlier runs cannot change the counts and
        // lists checked below.
        UserDataProvider.deleteDatabase(context, "unit_dyqx.db");
        UserDataProvider.createUserDB(context, "unit", "unit-key");
        // getTenement recorded D1 as new (status 1) for tenement T1
        OrgUpdateListHelper.getHelperInstance(context).addUpdateDepartment(new Department("T1", "D1", "", "Acme", "3", 0, 0), 1);

        String alice = user("alice@eim.local", "Alice", "{'tenementId':'T1','org':'Acme','position':'Boss','memberStatus':'active'}");
        String bob = user("bob@eim.local", "Bob O`Neil", "{'tenementId':'T1','org':'Acme','position':'Dev'}");
        assertEquals(3, DepartOrganization.decodeContactFile(context, orgFile("org1", "{'departments':[{'id':'D1','name':'Acme HQ',"
                + "'version':'3','members':['alice@eim.local','bob@eim.local']}],'users':[" + alice + "," + bob + "]}").getPath()));

        Department d1 = DepartmentHelper.getHelperInstance(context).getDepartmentBygid("D1");
        assertEquals("Acme HQ", d1.getName());
        // The count of 2 matches the two jids in D1's members array.
        assertEquals(2, d1.getCount());
        assertEquals(new HashSet<>(Arrays.asList("alice@eim.local", "bob@eim.local")),
                ContactVsGroupHelper.getHelperInstance(context).getJidsByGid("D1"));
        // The backtick in the name was turned into an apostrophe by orgFile.
        assertEquals("Bob O'Neil", new VcardHelper(context).getNickNameByJid("bob@eim.local"));
        assertEquals("Boss", PositionHelper.getHelperInstance(context).getPositionByJid("alice@eim.local").get(0).getPosition());

        // bob left the tenement: a later file lists him without it, and his old position goes
        assertEquals(3, DepartOrganization.decodeContactFile(context,
                orgFile("org2", "{'users':[" + user("bob@eim.local", "Bob", "") + "]}").getPath()));
        // Listing bob with an empty tenements array removes the position he held in T1.
        assertTrue(PositionHelper.getHelperInstance(context).getPositionByJid("bob@eim.local").isEmpty());
        // Alice is absent from the second file and keeps her one position, so users a file leaves
        // out are not touched.
        assertEquals(1, PositionHelper.getHelperInstance(context).getPositionByJid("alice@eim.local").size());
    }
}
