/*
 * Tests the first plug-ins by feeding script lines to a Host seeded from first.json and checking
 * what it printed. run builds a fresh host on each call, so the tests share no host. The lookup
 * test instead seeds a Host and opens a lookup list directly through Session.
 */
package kd.sit.itc.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Session;

/** The first plug-ins in the build, opened through the host as a user opens them. */
class FirstPluginsTest {
    private static final String DATA = "data src/test/resources/data/first.json";

    private static List<String> run(String... lines) {
        return Jobs.run(DATA, lines);
    }

    @Test
    void processViewShowsTheCountsWithZeroForAMissingOne() {
        // The map gives finishedNum and declaredNum only, so notdeclaredNum has no value and must
        // show as 0.
        List<String> out = run("open itc_taxtaskprocessview param.resultMap={\"finishedNum\":3,\"declaredNum\":2}", "show");
        assertTrue(out.contains("  finishedNum = 3"));
        assertTrue(out.contains("  notdeclaredNum = 0"));
        assertTrue(out.contains("  declaredNum = 2"));
    }

    @Test
    void declareRecordsOfAFileListEveryVersionButBlankChangesAndAbandonedData() {
        // With taxfileid 21 the list hides the logical-delete toggle and shows two rows: row 41 is
        // among them, and rows 42 and 43 are not.
        List<String> out = run("open itc_persondeclarerecord list param.taxfileid=21", "show");
        assertTrue(out.contains("visible isshowlogicdelete = false"));
        assertTrue(out.contains("list itc_persondeclarerecord rows=2"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 41:")));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("row 42:") || l.startsWith("row 43:")));
    }

    @Test
    void withoutAFileTheOldVersionsWithBlankChangesStay() {
        // Without a tax file parameter row 42 comes back while row 43 stays hidden.
        List<String> out = run("open itc_persondeclarerecord list", "show");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 42:")));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("row 43:")));
    }

    @Test
    void taxFileListFreezesPersonAndNumberColumns() {
        List<String> out = run("open itc_taxfile list", "show");
        assertTrue(out.contains("columns [number(fixed), person.name(fixed), person.number(fixed), status]"));
    }

    @Test
    void lookupListsKeepTheirColumnsFree() {
        // Seeds the data before the lookup parameter is opened outside the script.
        new Host().run(DATA);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId("itc_taxfile");
        lookup.setLookUp(true);
        ListView view = (ListView) Session.open(lookup, null);
        // A lookup open of itc_taxfile must fix no column, unlike the plain list, which fixes
        // three.
        assertFalse(view.getColumns().stream().anyMatch(c -> c.isFixed()));
    }

    @Test
    void exportProgressPageOpensWithNothingToShow() {
        List<String> out = run("open itc_exportprogress");
        // The echo of the open command is the last line, so opening the page printed nothing.
        assertEquals("> open itc_exportprogress", out.get(out.size() - 1));
    }
}
