/*
 * Runs each family of Selenese commands through Checks.run on scripts built by Checks.script, each
 * against its own page on a loopback TestSite shared by the class. page registers the HTML and
 * returns the open step for it, so a script can start with that step and reuse it later to reload
 * the page. Most tests only require status 0, with the result's message as the failure text. The
 * last test instead pins the error scheme: 5001 for a failed assertion, 5099 for an unimplemented
 * command, 5100 plus the command's ordinal for a missing element and 5500 plus the ordinal for a
 * timeout.
 */
package com.ca.asm.smartpop.webdriver.agent;

import static com.ca.asm.smartpop.webdriver.agent.Checks.monitor;
import static com.ca.asm.smartpop.webdriver.agent.Checks.run;
import static com.ca.asm.smartpop.webdriver.agent.Checks.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.asm.smartpop.job.Result;
import com.ca.asm.webdriver.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each family of Selenese commands, run by ScriptWorker in htmlunit against a page of its own.
 */
public class CommandsTest {

    /**
     * Pages are keyed by path, so a test that registers a path another test used replaces that
     * page.
     */
    private static TestSite site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = new TestSite();
    }

    @AfterClass
    public static void stopSite() {
        site.close();
    }

    /**
     * Wraps body and title in a minimal HTML page, registers it at path and returns the step
     * "open|<url>" for it.
     */
    private static String page(String path, String title, String body) {
        site.page(path, "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
        return "open|" + site.url(path);
    }

    /**
     * The result message becomes the assertion text, so a failure shows why the script stopped.
     */
    private static void assertOk(Result result) {
        assertEquals(result.getMessage(), 0, result.getStatus());
    }

    @Test
    public void openClickTypeAndSendKeys() throws Exception {
        // /done is the target of both the form submission and the link.
        site.page("/done", "<html><head><title>Done</title></head></html>");
        String open = page("/form", "Form", "<form action='/done'><input id='q' name='q'></form><a href='/done'>Next</a>");
        // The value is typed twice to show that type replaces rather than appends: the location
        // must end in q=hello, not q=oldhello. Pressing Enter in the field submits the form as a
        // GET to /done. The second open reloads the form before the link is clicked.
        assertOk(run(script(open, "type|q|old", "type|q|hello", "sendKeys|q|${KEY_ENTER}",
                "assertLocation|regexp:/done\\?q=hello$", open, "click|link=Next", "assertTitle|Done")));
    }

    @Test
    public void selectAndItsAssertionsAndStores() throws Exception {
        // Beta is option index 1, with value b and id ob. The final assertEval expects "b
        // Alpha,Beta", which shows that storeSelectedValue stored b and that storeSelectOptions
        // stored the option labels joined by commas.
        assertOk(run(script(page("/select", "Select", "<select id='s'><option value='a' id='oa'>Alpha</option>"
                        + "<option value='b' id='ob'>Beta</option></select>"),
                "select|s|Beta", "assertSelectedValue|s|b", "verifySelectedLabel|s|Beta", "assertSelectedId|s|ob",
                "assertSelectedIndex|s|1", "assertSelectOptions|s|b,a", "assertSomethingSelected|s",
                "assertNotSelectedValue|s|a", "waitForSelectedLabels|s|Beta", "storeSelectedValue|s|v",
                "storeSelectOptions|s|all", "assertEval|return '${v} ${all}'|b Alpha,Beta")));
    }

    @Test
    public void checkAndUncheck() throws Exception {
        // check and uncheck are each issued twice, and the state must still read as checked and
        // then not checked. That means they set the state rather than toggle it.
        assertOk(run(script(page("/check", "Check", "<input type='checkbox' id='c'>"),
                "assertNotChecked|c", "check|c", "check|c", "assertChecked|c", "uncheck|c", "uncheck|c",
                "verifyNotChecked|c", "checkAndWait|c", "waitForChecked|c")));
    }

    @Test
    public void assertionsWithVerifyWaitForNotAndRegexp() throws Exception {
        // Covers the plain, verify, waitFor, Not and regexp: forms of each assertion. Attribute
        // locators split at the @, so both i@alt and an XPath followed by @alt name the same
        // attribute.
        assertOk(run(script(page("/assert", "Assert page", "<p id='t'>Some text here</p><input id='v' value='val1'>"
                        + "<img id='i' alt='pic'><div id='h' style='display:none'>hidden</div><input id='d' disabled>"),
                "assertTitle|Assert page", "verifyTitle|regexp:^Assert", "assertNotTitle|Other", "waitForTitle|Assert page",
                "assertText|t|Some text", "assertNotText|t|missing", "verifyText|t|regexp:text\\s+here",
                "waitForText|t|here", "assertTextPresent|Some text", "assertTextNotPresent|zzz",
                "assertLocation|regexp:/assert$", "verifyNotLocation|http://elsewhere/",
                "assertValue|v|val1", "assertNotValue|v|x", "waitForValue|v|regexp:^val",
                "assertAttribute|i@alt|pic", "assertNotAttribute|i@alt|x", "waitForAttribute|id=i@alt|pic",
                "assertAttribute|//img[@id='i']@alt|pic", "storeAttribute|//img[@id='i']@alt|a", "assertEval|return '${a}'|pic",
                "assertVisible|t", "assertNotVisible|h", "waitForNotVisible|h",
                "assertEditable|v", "assertNotEditable|d", "verifyEditable|v",
                "assertElementPresent|t", "assertElementNotPresent|nope", "waitForElementNotPresent|nope")));
    }

    @Test
    public void alertsAndConfirmations() throws Exception {
        // The confirm must be answered with OK, since waitForText then expects "yes". The last
        // click raises a fresh alert, whose text storeAlert saves in msg.
        assertOk(run(script(page("/alert", "Alert", "<button id='a' onclick=\"alert('Hi there')\">a</button>"
                        + "<button id='c' onclick=\"document.getElementById('r').textContent = confirm('Sure?') ? 'yes' : 'no'\">c</button>"
                        + "<span id='r'></span>"),
                "assertNotAlert", "click|a", "assertAlert|Hi there", "waitForNotAlert", "click|c",
                "waitForConfirmation|regexp:Sure", "waitForText|r|yes", "click|a", "storeAlert|msg",
                "assertEval|return '${msg}'|Hi there")));
    }

    @Test
    public void cookies() throws Exception {
        // verifyCookie matches the name and the value each against its own regexp: pattern, here
        // ^k$ and v\d against k=v1.
        assertOk(run(script(page("/cookies", "Cookies", ""), "createCookie|k|v1", "assertCookieByName|k",
                "assertCookie|k|v1", "verifyCookie|regexp:^k$|regexp:v\\d", "storeCookieByName|k|cv",
                "assertEval|return '${cv}'|v1", "deleteCookie|k", "assertCookieNotPresent|k")));
    }

    @Test
    public void storeEchoAndVariables() throws Exception {
        // An unknown variable such as ${unset} stays in the text unchanged, while ${who} expands
        // to World. echo is given an empty target.
        assertOk(run(script(page("/store", "Store", "<p id='p'>para</p><input id='q'>"),
                "store|World|who", "type|q|Hello ${who} ${unset}", "assertValue|q|Hello World ${unset}",
                "echo||${who}", "storeTitle|t", "assertTitle|${t}", "storeText|p|x", "assertText|p|${x}")));
    }

    @Test
    public void scriptPlaceholdersFromTheMonitor() throws Exception {
        String open = page("/params", "Params", "<input id='q'>");
        // Monitor fields fill the braced placeholders: account becomes {username}, passwd becomes
        // {password} and host becomes {host}. Each entry of par becomes a placeholder with its
        // value URL-decoded, so word=hello%20world gives {word} as "hello world". {rid} is
        // expected to come out as 7.
        assertOk(run(monitor(script(open, "type|q|{username}/{password}/{rid}/{host}/{word}",
                        "assertValue|q|bob/pw/7/example.test/hello world"),
                "\"account\":\"bob\",\"passwd\":\"pw\",\"host\":\"example.test\",\"par\":\"word=hello%20world&x=1\",", "")));
    }

    @Test
    public void runScriptStoreEvalAndAssertEval() throws Exception {
        // storeEval saves 42 in n. "return ${n} + 0" only evaluates to 42 if the variable is
        // substituted into the script text before it runs.
        assertOk(run(script(page("/eval", "Eval", ""), "runScript|document.title = 'Changed'", "assertTitle|Changed",
                "storeEval|return 6 * 7|n", "assertEval|return ${n} + 0|42", "verifyNotEval|return 1|2",
                "waitForEval|return document.title|Changed")));
    }

    @Test
    public void selectFrame() throws Exception {
        site.page("/inner", "<html><body><p id='in'>Inner</p></body></html>");
        // Selects the iframe by id, goes back to the top document with relative=parent (where f is
        // present again), then re-enters the iframe by index=0.
        assertOk(run(script(page("/frames", "Frames", "<iframe id='f' src='/inner'></iframe>"), "selectFrame|f",
                "assertText|in|Inner", "selectFrame|relative=parent", "assertElementPresent|f", "selectFrame|index=0",
                "assertElementPresent|in")));
    }

    @Test
    public void selectWindowByTitleAndAlias() throws Exception {
        site.page("/other", "<html><head><title>Other</title></head><body>other</body></html>");
        // As the assertions show, win_ser_1 is the window the link opens, win_ser_local is the
        // original window, and title= selects a window by its title.
        assertOk(run(script(page("/main", "Main", "<a id='w' href='/other' target='_blank'>w</a>"), "click|w",
                "selectWindow|win_ser_1", "assertTitle|Other", "selectWindow|win_ser_local", "assertTitle|Main",
                "selectWindow|title=Other", "assertTitle|Other")));
        // A window alias that matches no open window fails the script with the assertion code
        // 5001.
        assertEquals(5001, run(script(page("/main2", "Main", ""), "selectWindow|win_ser_9")).getStatus());
    }

    @Test
    public void pause() throws Exception {
        long start = System.currentTimeMillis();
        // The pause length goes in the third column and is in milliseconds, as the elapsed-time
        // check below shows.
        assertOk(run(script(page("/pause", "Pause", ""), "pause||1500")));
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }

    @Test
    public void andWaitFormsWaitForTheElement() throws Exception {
        site.page("/x", "<html><head><title>X</title></head></html>");
        // The input and the link only appear 800 ms after load. typeAndWait and clickAndWait must
        // wait for them to exist instead of failing at once.
        assertOk(run(script(page("/late", "Late", "<script>setTimeout(function() { document.body.innerHTML += "
                        + "\"<input id='lq'><a id='late' href='/x'>late</a>\"; }, 800)</script>"),
                "typeAndWait|lq|abc", "assertValue|lq|abc", "clickAndWait|late", "assertTitleAndWait|X")));
    }

    @Test
    public void locatorForms() throws Exception {
        // Bare locators resolve by id or by name, so both l1 and n1 find the link, while id=n1
        // matches only ids and finds nothing. class= takes the full class list "c1 c2".
        assertOk(run(script(page("/locators", "Locators", "<a id='l1' name='n1' class='c1 c2' href='#'>Link one</a>"),
                "assertElementPresent|id=l1", "assertElementPresent|name=n1", "assertElementPresent|css=a.c1",
                "assertElementPresent|xpath=//a[@id='l1']", "assertElementPresent|//a[@name='n1']",
                "assertElementPresent|link=Link one", "assertElementPresent|class=c1 c2",
                "assertElementPresent|identifier=n1", "assertElementPresent|script=return document.links[0]",
                "assertElementPresent|l1", "assertElementPresent|n1", "assertElementNotPresent|id=n1",
                "storeElementPresent|n1|byName", "assertEval|return '${byName}'|true")));
    }

    @Test
    public void errorCodesNameTheStageAndStep() throws Exception {
        String open = page("/errors", "Errors", "<p id='p'>text</p>");
        // scriptStages is itself a JSON string inside the monitor JSON, hence the double escaping.
        // It maps step numbers to stage names, here step 1 to Home and step 2 to Check.
        String stages = "\"scriptStages\":\"{\\\"1\\\":\\\"Home\\\",\\\"2\\\":\\\"Check\\\"}\"";

        // The failing assertion is step 2, which the stage map names Check, so the message names
        // both.
        Result failed = run(monitor(script(open, "assertText|p|other"), "", stages));
        assertEquals(5001, failed.getStatus());
        assertEquals("Script failed at stage Check, step 2: Assertion failed.", failed.getMessage());

        // keyPress has no implementation, which gives 5099. No stage map is passed for this run.
        Result notImplemented = run(script(open, "keyPress|p|a"));
        assertEquals(5099, notImplemented.getStatus());

        Result missing = run(monitor(script(open, "click|nothing"), "", stages));
        // A missing element yields a code offset by the failing command's ordinal, so the code
        // depends on the order of Command's constants.
        assertEquals(5100 + Command.click.ordinal(), missing.getStatus());
        assertTrue(missing.getMessage(), missing.getMessage().startsWith("Script failed at stage Check, step 2: "));

        // A monitor timeout of 2 makes the 2500 ms pause time out, giving 5500 plus pause's
        // ordinal and a message naming only the step.
        Result timedOut = run(monitor(script(open, "pause||2500"), "\"timeout\":2,", ""));
        assertEquals(5500 + Command.pause.ordinal(), timedOut.getStatus());
        assertEquals("Script timed out at step 2.", timedOut.getMessage());
    }
}
