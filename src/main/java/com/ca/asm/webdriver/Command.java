/*
 * Maps each script command name to a three-argument action (target, value, wait) run against the
 * current WebDriver; the public run wraps any exception in CommandFailedException. Most constants
 * are built from a few combinators: assertThat tests a predicate once, waitFor polls it with
 * WebDriverWait, and waitForElement chained with waitAndRun makes the retrying AndWait forms. Many
 * verify and AndWait constants reuse the command of a constant declared earlier. Predicates locate
 * elements through findElement or findElements, which parse locator prefixes, and compare strings
 * through regexOrExactMatch or regexOrContains, which honour a regexp: prefix. Store commands
 * write strings into the ScriptStorage from ScriptContextHolder, and failures are reported through
 * WebDriverMonitor.fail.
 */
package com.ca.asm.webdriver;

import com.ca.asm.smartpop.job.CheckFailedException;
import com.ca.asm.webdriver.context.BrowserWindows;
import com.ca.asm.webdriver.context.ScriptContextHolder;
import com.ca.asm.webdriver.context.ScriptStorage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.Point;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

public enum Command {
  /**
   * The assertThat forms ignore the wait argument and test the predicate exactly once, failing
   * with a generic assertion message.
   */
  assertElementPresent(assertThat(isElement())),
  /**
   * A verify constant shares the very command object of its assert twin, so both behave the same;
   * reading assertElementPresent.command works only because that constant is declared, and so
   * built, earlier in the list.
   */
  verifyElementPresent(assertElementPresent.command),
  assertElementNotPresent(assertThat(isElement().negate())),
  verifyElementNotPresent(assertElementNotPresent.command),
  /**
   * waitFor forms re-test the predicate until it holds or the wait runs out; isElement turns
   * NoSuchElementException into false, so a missing element just keeps the polling going.
   */
  waitForElementPresent(waitFor(isElement())),
  waitForElementNotPresent(waitFor(isElement().negate())),
  // text
  assertText(assertThat(containsText())),
  verifyText(assertText.command),
  assertNotText(assertThat(containsText().negate())),
  verifyNotText(assertNotText.command),
  waitForText(waitFor(containsText())),
  /**
   * Both AndWait forms reuse waitForText, so they poll instead of testing once.
   */
  assertTextAndWait(waitForText.command),
  verifyTextAndWait(waitForText.command),
  waitForNotText(waitFor(containsText().negate())),
  //assertTextPresent
  assertTextPresent((target, value, wait) -> assertText.run(null, target, wait)),
  verifyTextPresent(assertTextPresent.command),
  assertTextNotPresent((target, value, wait) -> assertNotText.run(null, target, wait)),
  verifyTextNotPresent(assertTextNotPresent.command),
  waitForTextPresent((target, value, wait) -> waitForText.run(null, target, wait)),
  waitForTextNotPresent((target, value, wait) -> waitForNotText.run(null, target, wait)),
  // bodyText
  assertBodyText(assertThat(isBodyText())),
  verifyBodyText(assertBodyText.command),
  assertNotBodyText(assertThat(isBodyText().negate())),
  verifyNotBodyText(assertNotBodyText.command),
  waitForBodyText(waitFor(isBodyText())),
  waitForNotBodyText(waitFor(isBodyText().negate())),
  // alert
  assertAlert(assertThat(isAlert())),
  verifyAlert(assertAlert.command),
  assertConfirmation(assertAlert.command),
  verifyConfirmation(assertAlert.command),
  /**
   * Negating isAlert still accepts an open alert, because the accept happens before the
   * comparison.
   */
  assertNotAlert(assertThat(isAlert().negate())),
  verifyNotAlert(assertNotAlert.command),
  assertNotConfirmation(assertNotAlert.command),
  verifyNotConfirmation(assertNotAlert.command),
  /**
   * While polling, the first alert seen is accepted even if its text does not match, so later
   * polls find no alert unless another one opens.
   */
  waitForAlert(waitFor(isAlert())),
  waitForConfirmation(waitForAlert.command),
  assertAlertAndWait(waitForAlert.command),
  assertConfirmationAndWait(waitForAlert.command),
  /**
   * Uses isNotAlert rather than a negation of isAlert, so the alert is only read and stays open
   * while waiting.
   */
  waitForNotAlert(waitFor(isNotAlert())),
  waitForNotConfirmation(waitForNotAlert.command),
  // alert present
  assertAlertPresent(assertAlert.command),
  verifyAlertPresent(assertAlertPresent.command),
  assertConfirmationPresent(assertAlertPresent.command),
  verifyConfirmationPresent(assertAlertPresent.command),
  assertAlertNotPresent(assertNotAlert.command),
  verifyAlertNotPresent(assertAlertNotPresent.command),
  assertConfirmationNotPresent(assertAlertNotPresent.command),
  verifyConfirmationNotPresent(assertAlertNotPresent.command),
  waitForAlertPresent(waitForAlert.command),
  waitForConfirmationPresent(waitForAlertPresent.command),
  waitForAlertNotPresent(waitForNotAlert.command),
  waitForConfirmationNotPresent(waitForAlertNotPresent.command),

  // location: attribute
  assertAttribute(assertThat(isAttribute())),
  verifyAttribute(assertAttribute.command),
  assertNotAttribute(assertThat(isAttribute().negate())),
  verifyNotAttribute(assertNotAttribute.command),
  waitForAttribute(waitFor(isAttribute())),
  waitForNotAttribute(waitFor(isAttribute().negate())),

  // location: checked (checked == true ~selected)
  assertChecked(assertThat(isChecked())),
  verifyChecked(assertChecked.command),
  assertNotChecked(assertThat(isChecked().negate())),
  verifyNotChecked(assertNotChecked.command),
  waitForChecked(waitFor(isChecked())),
  waitForNotChecked(waitFor(isChecked().negate())),

  // location: editable
  assertEditable(assertThat(isEditable())),
  verifyEditable(assertEditable.command),
  assertNotEditable(assertThat(isEditable().negate())),
  verifyNotEditable(assertNotEditable.command),
  waitForEditable(waitFor(isEditable())),
  waitForNotEditable(waitFor(isEditable().negate())),

  // location: location
  assertLocation(assertThat(isLocation())),
  verifyLocation(assertLocation.command),
  assertNotLocation(assertThat(isLocation().negate())),
  verifyNotLocation(assertNotLocation.command),
  waitForLocation(waitFor(isLocation())),
  waitForNotLocation(waitFor(isLocation().negate())),

  // location: title
  assertTitle(assertThat(isTitle())),
  verifyTitle(assertTitle.command),
  assertNotTitle(assertThat(isTitle().negate())),
  verifyNotTitle(assertNotTitle.command),
  waitForTitle(waitFor(isTitle())),
  assertTitleAndWait(waitForTitle.command),
  verifyTitleAndWait(waitForTitle.command),
  waitForNotTitle(waitFor(isTitle().negate())),

  // location: visible
  assertVisible(assertThat(isVisible())),
  verifyVisible(assertVisible.command),
  assertNotVisible(assertThat(isVisible().negate())),
  verifyNotVisible(assertNotVisible.command),
  waitForVisible(waitFor(isVisible())),
  waitForNotVisible(waitFor(isVisible().negate())),

  // location: document ready
  waitForPageToLoad(waitFor(isDocumentReady())),

  // value
  waitForValue(waitFor(hasValue())),
  waitForNotValue(waitFor(hasValue().negate())),

  // Select
  assertSelectOptions(assertThat(hasOptions())),
  assertSelectedId(assertThat(hasSelectedId())),
  assertSelectedIds(assertThat(hasSelectedIds())),
  assertSelectedIndex(assertThat(hasSelectedIndex())),
  assertSelectedIndexes(assertThat(hasSelectedIndexes())),
  assertSelectedLabel(assertThat(hasSelectedLabel())),
  assertSelectedLabels(assertThat(hasSelectedLabels())),
  assertSelectedValue(assertThat(hasSelectedValue())),
  assertSelectedValues(assertThat(hasSelectedValues())),
  assertSomethingSelected(assertThat(hasSomethingSelected())),
  assertNotSelectOptions(assertThat(hasOptions().negate())),
  assertNotSelectedId(assertThat(hasSelectedId().negate())),
  assertNotSelectedIds(assertThat(hasSelectedIds().negate())),
  assertNotSelectedIndex(assertThat(hasSelectedIndex().negate())),
  assertNotSelectedIndexes(assertThat(hasSelectedIndexes().negate())),
  assertNotSelectedLabel(assertThat(hasSelectedLabel().negate())),
  assertNotSelectedLabels(assertThat(hasSelectedLabels().negate())),
  assertNotSelectedValue(assertThat(hasSelectedValue().negate())),
  assertNotSelectedValues(assertThat(hasSelectedValues().negate())),
  assertNotSomethingSelected(assertThat(hasSomethingSelected().negate())),
  /**
   * The verify Select forms build their own commands from the same predicates instead of aliasing,
   * with the same behaviour as the assert forms.
   */
  verifySelectOptions(assertThat(hasOptions())),
  verifySelectedId(assertThat(hasSelectedId())),
  verifySelectedIds(assertThat(hasSelectedIds())),
  verifySelectedIndex(assertThat(hasSelectedIndex())),
  verifySelectedIndexes(assertThat(hasSelectedIndexes())),
  verifySelectedLabel(assertThat(hasSelectedLabel())),
  verifySelectedLabels(assertThat(hasSelectedLabels())),
  verifySelectedValue(assertThat(hasSelectedValue())),
  verifySelectedValues(assertThat(hasSelectedValues())),
  verifySomethingSelected(assertThat(hasSomethingSelected())),
  verifyNotSelectOptions(assertThat(hasOptions().negate())),
  verifyNotSelectedId(assertThat(hasSelectedId().negate())),
  verifyNotSelectedIds(assertThat(hasSelectedIds().negate())),
  verifyNotSelectedIndex(assertThat(hasSelectedIndex().negate())),
  verifyNotSelectedIndexes(assertThat(hasSelectedIndexes().negate())),
  verifyNotSelectedLabel(assertThat(hasSelectedLabel().negate())),
  verifyNotSelectedLabels(assertThat(hasSelectedLabels().negate())),
  verifyNotSelectedValue(assertThat(hasSelectedValue().negate())),
  verifyNotSelectedValues(assertThat(hasSelectedValues().negate())),
  verifyNotSomethingSelected(assertThat(hasSomethingSelected().negate())),

  // Cookie
  assertCookie(assertThat(hasCookie())),
  assertCookieByName(assertThat(hasCookieNamed())),
  assertCookieNotPresent(assertThat(hasCookieNamed().negate())),
  assertCookiePresent(assertThat(hasCookieNamed())),

  // Geometry
  assertElementHeight(assertThat(hasHeight())),
  assertElementPositionLeft(assertThat(hasPositionLeft())),
  assertElementPositionTop(assertThat(hasPositionTop())),
  assertElementWidth(assertThat(hasWidth())),
  assertNotElementHeight(assertThat(hasHeight().negate())),
  assertNotElementPositionLeft(assertThat(hasPositionLeft().negate())),
  assertNotElementPositionTop(assertThat(hasPositionTop().negate())),
  assertNotElementWidth(assertThat(hasWidth().negate())),
  /**
   * These verify forms alias the assert cookie and geometry commands declared above.
   */
  verifyCookie(assertCookie.command),
  verifyCookieByName(assertCookieByName.command),
  verifyCookieNotPresent(assertCookieNotPresent.command),
  verifyCookiePresent(assertCookiePresent.command),
  verifyElementHeight(assertElementHeight.command),
  verifyElementPositionLeft(assertElementPositionLeft.command),
  verifyElementPositionTop(assertElementPositionTop.command),
  verifyElementWidth(assertElementWidth.command),
  verifyNotElementHeight(assertNotElementHeight.command),
  verifyNotElementPositionLeft(assertNotElementPositionLeft.command),
  verifyNotElementPositionTop(assertNotElementPositionTop.command),
  verifyNotElementWidth(assertNotElementWidth.command),

  // Select
  waitForSelectOptions(waitFor(hasOptions())),
  waitForSelectedId(waitFor(hasSelectedId())),
  waitForSelectedIds(waitFor(hasSelectedIds())),
  waitForSelectedIndex(waitFor(hasSelectedIndex())),
  waitForSelectedIndexes(waitFor(hasSelectedIndexes())),
  waitForSelectedLabel(waitFor(hasSelectedLabel())),
  waitForSelectedLabels(waitFor(hasSelectedLabels())),
  waitForSelectedValue(waitFor(hasSelectedValue())),
  waitForSelectedValues(waitFor(hasSelectedValues())),
  waitForSomethingSelected(waitFor(hasSomethingSelected())),
  waitForNotSelectOptions(waitFor(hasOptions().negate())),
  waitForNotSelectedId(waitFor(hasSelectedId().negate())),
  waitForNotSelectedIds(waitFor(hasSelectedIds().negate())),
  waitForNotSelectedIndex(waitFor(hasSelectedIndex().negate())),
  waitForNotSelectedIndexes(waitFor(hasSelectedIndexes().negate())),
  waitForNotSelectedLabel(waitFor(hasSelectedLabel().negate())),
  waitForNotSelectedLabels(waitFor(hasSelectedLabels().negate())),
  waitForNotSelectedValue(waitFor(hasSelectedValue().negate())),
  waitForNotSelectedValues(waitFor(hasSelectedValues().negate())),
  waitForNotSomethingSelected(waitFor(hasSomethingSelected().negate())),

  // Cookie
  waitForCookie(waitFor(hasCookie())),
  waitForCookieByName(waitFor(hasCookieNamed())),
  waitForCookieNotPresent(waitFor(hasCookieNamed().negate())),
  waitForCookiePresent(waitForCookieByName.command),

  // value
  assertValue(assertThat(hasValue())),
  assertNotValue(assertThat(hasValue().negate())),
  verifyValue(assertValue.command),
  verifyNotValue(assertNotValue.command),

  // ----------------------------------------------------------------------------------------------
  // basic actions

  runScript(target -> {
    try {
      ((JavascriptExecutor) driver()).executeScript(target);
    }
    catch (Exception ex) {
      WebDriverMonitor.fail("Javascript thrown an exception.");
    }
  }),
  /**
   * Retries the script until it runs without an exception or the wait ends, so the effects of a
   * script that throws partway may repeat.
   */
  runScriptAndWait(waitFor((target, value) -> {
    try {
      ((JavascriptExecutor) driver()).executeScript(target);
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  })),

  open(target -> driver().get(target)),
  /**
   * Clicks only when the element is not yet selected, so running check twice leaves it checked.
   */
  check(target -> {
    final WebElement e = findElement(target);
    if (!e.isSelected()) {
      e.click();
    }
  }),
  /**
   * AndWait pattern: first wait for target to exist, then retry the command until it completes
   * without an exception; each stage gets the full wait, so the worst case is about twice the
   * wait.
   */
  checkAndWait(waitForElement().andThen(waitAndRun(check.command))),
  click(target -> findElement(target).click()),
  clickAndWait(waitForElement().andThen(waitAndRun(click.command))),
  /**
   * close and the navigation commands take no arguments; their AndWait forms below are the same
   * command and add no waiting.
   */
  close(() -> driver().close()),
  goBack(() -> driver().navigate().back()),
  goBackAndWait(goBack.command),

  echo(doEcho()),
  echoAndWait(echo.command),
  /**
   * value is the pause length in milliseconds; target is ignored.
   */
  pause(doPause()),

  refresh(() -> driver().navigate().refresh()),
  refreshAndWait(refresh.command),
  /**
   * Chooses the option whose visible text equals value, not its value attribute.
   */
  select((target, value) -> new Select(findElement(target)).selectByVisibleText(value)),
  selectAndWait(waitForElement().andThen(waitAndRun(select.command))),
  /**
   * The method reference matches the BiConsumer constructor; sendKeys expands ${KEY_...} tokens in
   * value before typing.
   */
  sendKeys(Command::sendKeys),
  sendKeysAndWait(waitForElement().andThen(waitAndRun(sendKeys.command))),
  submit(target -> findElement(target).submit()),
  submitAndWait(waitForElement().andThen(waitAndRun(submit.command))),
  /**
   * Clears the field first, then sendKeys finds the element a second time by the same target and
   * types value.
   */
  type((target, value) -> {
    final WebElement e = findElement(target);
    e.clear();
    sendKeys(target, value);
  }),
  typeAndWait(waitForElement().andThen(waitAndRun(type.command))),
  /**
   * Clicks only when the element is selected, so running uncheck twice leaves it unchecked.
   */
  uncheck(target -> {
    final WebElement e = findElement(target);
    if (e.isSelected()) {
      e.click();
    }
  }),
  uncheckAndWait(waitForElement().andThen(waitAndRun(uncheck.command))),
  /**
   * input elements are moved to and clicked so they take focus; any other element only receives a
   * mouse move.
   */
  focus(target -> {
    final WebElement e = findElement(target);
    final Actions actions = new Actions(driver());
    if ("input".equals(e.getTagName())) {
      actions.moveToElement(e).click().perform();
    }
    else {
      actions.moveToElement(e).perform();
    }
  }),
  focusAndWait(waitForElement().andThen(waitAndRun(focus.command))),
  doubleClick(target -> {
    final WebElement e = findElement(target);
    new Actions(driver()).doubleClick(e).perform();
  }),
  doubleClickAndWait(waitForElement().andThen(waitAndRun(doubleClick.command))),

  // Cookies
  createCookie(createCookie()),
  createCookieAndWait(createCookie()),
  deleteAllVisibleCookies(() -> driver().manage().deleteAllCookies()),
  /**
   * Cookie deletion goes through waitAndRun alone, with no element wait, because target here is a
   * cookie name rather than a locator.
   */
  deleteAllVisibleCookiesAndWait(waitAndRun(deleteAllVisibleCookies.command)),
  deleteCookie(target -> driver().manage().deleteCookieNamed(target)),
  deleteCookieAndWait(waitAndRun(deleteCookie.command)),

  fireEvent(doFireEvent()),
  fireEventAndWait(waitAndRun(fireEvent.command)),

  // Drag and Drop
  dragAndDrop(dragAndDrop()),
  dragAndDropAndWait(waitForElement().andThen(waitAndRun(dragAndDrop.command))),
  /**
   * value is a second locator, naming the element to drop onto.
   */
  dragAndDropToObject(dragAndDropToObject()),
  dragAndDropToObjectAndWait(waitForElement().andThen(waitAndRun(dragAndDropToObject.command))),

  // Relative coordinates
  clickAt(clickAt()),
  clickAtAndWait(waitForElement().andThen(waitAndRun(clickAt.command))),
  doubleClickAt(doubleClickAt()),
  doubleClickAtAndWait(waitForElement().andThen(waitAndRun(doubleClickAt.command))),

  // Select Locations
  selectFrame((target, value, wait) -> {
    try {
      final WebDriverWait webDriverWait = new WebDriverWait(driver(), wait);
      // A prefixed target is matched against SELECTOR twice: here for the frame keywords, and
      // again in findElement for element locators.
      final Matcher m = selector().matcher(target);
      if (m.matches()) {
        final String frame = m.group(2);
        switch (m.group(1)) {
          case "index":
            // Integer.parseInt throws NumberFormatException for a non-numeric index; only
            // TimeoutException is caught below.
            webDriverWait.until(ExpectedConditions.frameToBeAvailableAndSwitchToIt(Integer.parseInt(frame)));
            return;
          case "relative":
            switch (frame) {
              case "parent":
                // The switch to the parent frame happens at once, with no waiting.
                driver().switchTo().parentFrame();
                return;
              default:
                notImplemented(target, "");
            }
        }
      }
      // The element is looked up before the wait starts, so a missing frame element throws
      // NoSuchElementException immediately rather than TimeoutException.
      webDriverWait.until(ExpectedConditions.frameToBeAvailableAndSwitchToIt(findElement(target)));
    }
    catch (TimeoutException e) {
      WebDriverMonitor.fail(String.format("Frame '%s' not found in %d seconds.", target, wait));
    }
  }),
  /**
   * Three target forms: title=Text selects the first window whose title equals Text exactly,
   * win_ser_ aliases are resolved through BrowserWindows, and anything else is handed to
   * switchTo().window as a handle or name.
   */
  selectWindow((target, value) -> {
    final Matcher m = windowTitle().matcher(target);
    if (m.matches()){
      final String title = m.group(1);
      // The current handle is kept so that a failed title search can switch back instead of
      // leaving the last window it tried selected.
      final String originalHandle = driver().getWindowHandle();
      // Each window must be switched to in turn, because getTitle only reads the window that
      // currently has focus.
      for (String handle : driver().getWindowHandles()) {
        driver().switchTo().window(handle);
        if (title.equals(driver().getTitle())) {
          return;
        }
      }
      driver().switchTo().window(originalHandle);
      WebDriverMonitor.fail(String.format("Window title %s not found.", title));
    }
    // Aliases starting with win_ser_ are looked up in the BrowserWindows of the script context; a
    // null handle means the alias is unknown.
    if (target.startsWith("win_ser_")) {
      final String handle = browserWindows().getWindowHandleByAlias(target);
      if (handle == null) {
        WebDriverMonitor.fail("Window not found.");
      }
      driver().switchTo().window(handle);
      return;
    }
    driver().switchTo().window(target);
  }),

  // Mouse actions
  mouseMove(mouseMove()),
  mouseMoveAndWait(waitForElement().andThen(waitAndRun(mouseMove.command))),
  mouseMoveAt(mouseMoveAt()),
  mouseMoveAtAndWait(waitForElement().andThen(waitAndRun(mouseMoveAt.command))),
  /**
   * mouseOver and its AndWait form reuse the mouseMove command.
   */
  mouseOver(mouseMove.command),
  mouseOverAndWait(waitForElement().andThen(waitAndRun(mouseMove.command))),

  // Storing variables
  store(store()),
  /**
   * Accepts the open alert and stores its text under target; with no alert the storeAlert
   * predicate is false, so assertThat fails the step.
   */
  storeAlert(assertThat(storeAlert())),
  /**
   * isAlert is tested with no expected text, which accepts any open alert as a side effect, then
   * true or false is stored under target.
   */
  storeAlertPresent((target, value) -> {
    final Boolean isAlertPresent = Command.isAlert().test(null, null);
    storage().storeVariable(target, isAlertPresent.toString());
  }),
  /**
   * Collects the id of every button element and every input of type button, joined by commas, and
   * stores the string under target.
   */
  storeAllButtons((target, value) -> {
    final List<WebElement> buttons = findElements("//button | //input[@type='button']");
    final String buttonsIds = buttons.stream()
      .map(e -> e.getAttribute("id"))
      .collect(Collectors.joining(","));
    storage().storeVariable(target, buttonsIds);
  }),
  /**
   * Same as storeAllButtons, for every input element.
   */
  storeAllFields((target, value) -> {
    final List<WebElement> fields = findElements("//input");
    final String fieldsIds = fields.stream()
      .map(e -> e.getAttribute("id"))
      .collect(Collectors.joining(","));
    storage().storeVariable(target, fieldsIds);
  }),
  /**
   * Same as storeAllButtons, for every anchor element.
   */
  storeAllLinks((target, value) -> {
    final List<WebElement> links = findElements("//a");
    final String linksIds = links.stream()
      .map(e -> e.getAttribute("id"))
      .collect(Collectors.joining(","));
    storage().storeVariable(target, linksIds);
  }),
  storeAndWait(store.command),
  /**
   * Like isAttribute, this splits at the last '@', so an XPath locator may hold '@' itself; a
   * target without '@' fails with the parse message. The variable name is taken from value.
   */
  storeAttribute((target, value) -> {
    // Without a limit, split drops a trailing empty string, so a target such as id=x@ also yields
    // one part and fails to parse.
    final List<String> parameters = Arrays.asList(target.split("@(?=[^@]*$)"));
    if (parameters.size() == 2) {
      final WebElement element = findElement(parameters.get(0));
      final String attributeValue = element.getAttribute(parameters.get(1));
      storage().storeVariable(value, attributeValue);
    }
    else {
      WebDriverMonitor.fail(String.format("Unable to parse locator: %s, %d elements found", target, parameters.size()));
    }
  }),
  /**
   * The body text is stored under target; value is not used.
   */
  storeBodyText((target, value) -> {
    final WebElement body = findElement("//body");
    final String textToStore = body.getText();
    storage().storeVariable(target, textToStore);
  }),
  /**
   * Checked is taken from the checked attribute being non-null rather than from isSelected, and
   * stored under value as true or false.
   */
  storeChecked((target, value) -> {
    final WebElement checkbox = findElement(target);
    final Boolean checked = checkbox.getAttribute("checked") != null;
    storage().storeVariable(value, String.valueOf(checked));
  }),
  storeConfirmation(storeAlert.command),
  storeConfirmationPresent(storeAlertPresent.command),
  /**
   * Stores every cookie as name=value pairs joined by &, for example a=1&b=2, under target; with
   * no cookies the stored string is empty.
   */
  storeCookie(target -> {
    final String cookies = driver().manage().getCookies().stream()
      .map(cookie -> cookie.getName() + "=" + cookie.getValue())
      .collect(Collectors.joining("&"));
    storage().storeVariable(target, cookies);
  }),
  /**
   * getCookieNamed returns null for an absent cookie, so getValue then throws
   * NullPointerException, which run wraps.
   */
  storeCookieByName((target, value) -> {
    final Cookie cookie = driver().manage().getCookieNamed(target);
    storage().storeVariable(value, cookie.getValue());
  }),
  storeCookiePresent((target, value) -> {
    // Stores under value whether a cookie named target exists.
    final boolean isPresent = Command.hasCookieNamed().test(target, null);
    storage().storeVariable(value, String.valueOf(isPresent));
  }),
  /**
   * findElements returns an empty list rather than throwing, so 0 is stored when target matches
   * nothing.
   */
  storeCssCount((target, value) -> {
    final int count = findElements(target).size();
    storage().storeVariable(value, String.valueOf(count));
  }),
  storeEditable((target, value) -> {
    final boolean isEditable = Command.isEditable().test(target, null);
    storage().storeVariable(value, String.valueOf(isEditable));
  }),
  /**
   * Size and location are stored as whole-number strings under value; a missing element throws
   * from findElement before anything is stored.
   */
  storeElementHeight((target, value) -> {
    final WebElement element = findElement(target);
    final int height = element.getSize().getHeight();
    storage().storeVariable(value, String.valueOf(height));
  }),
  storeElementPositionLeft((target, value) -> {
    final WebElement element = findElement(target);
    final int positionLeft = element.getLocation().getX();
    storage().storeVariable(value, String.valueOf(positionLeft));
  }),
  storeElementPositionTop((target, value) -> {
    final WebElement element = findElement(target);
    final int positionTop = element.getLocation().getY();
    storage().storeVariable(value, String.valueOf(positionTop));
  }),
  /**
   * Stores true when at least one element matches target, without throwing for zero matches.
   */
  storeElementPresent((target, value) -> {
    final List<WebElement> elements = findElements(target);
    final boolean isPresent = elements.size() > 0;
    storage().storeVariable(value, String.valueOf(isPresent));
  }),
  storeElementWidth((target, value) -> {
    final WebElement element = findElement(target);
    final int width = element.getSize().getWidth();
    storage().storeVariable(value, String.valueOf(width));
  }),
  /**
   * The script result is stored as text under value; a script with no return statement yields null
   * and so the string null.
   */
  storeEval((target, value) -> {
    String output = "undefined";
    try {
      output = String.valueOf(((JavascriptExecutor) driver()).executeScript(target));
    }
    catch (Exception ex) {
      WebDriverMonitor.fail("Javascript thrown an exception.");
    }
    storage().storeVariable(value, output);
  }),
  /**
   * The page source is stored under target; value is not used.
   */
  storeHtmlSource((target, value) -> {
    final String source = driver().getPageSource();
    storage().storeVariable(target, source);
  }),
  storeLocation((target, value) -> {
    final String location = driver().getCurrentUrl();
    storage().storeVariable(target, location);
  }),
  /**
   * Stores the visible texts of all options joined by commas, whereas hasOptions compares option
   * value attributes.
   */
  storeSelectOptions((target, value) -> {
    final WebElement e = findElement(target);
    final Select select = new Select(e);
    final String selectOptions = select.getOptions().stream()
        .map(WebElement::getText)
        .collect(Collectors.joining(","));
    storage().storeVariable(value, selectOptions);
  }),
  /**
   * The catch receives NoSuchElementException both from getFirstSelectedOption when nothing is
   * selected and from findElement when the select itself is missing, so both get the same message.
   */
  storeSelectedId((target, value) -> {
    try {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      final String selectedOption = select.getFirstSelectedOption().getAttribute("id");
      storage().storeVariable(value, selectedOption);
    }
    catch (NoSuchElementException e) {
      WebDriverMonitor.fail(String.format("No option is selected in the element: %s", target));
    }
  }),
  /**
   * With nothing selected the joined string is empty and no failure is raised.
   */
  storeSelectedIds((target, value) -> {
    final WebElement e = findElement(target);
    final Select select = new Select(e);
    final String selectedOptions = select.getAllSelectedOptions().stream()
        .map(o -> o.getAttribute("id"))
        .collect(Collectors.joining(","));
    storage().storeVariable(value, selectedOptions);
  }),
  storeSelectedLabel((target, value) -> {
    try {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      final String selectedLabel = select.getFirstSelectedOption().getText();
      storage().storeVariable(value, selectedLabel);
    }
    catch (NoSuchElementException e) {
      WebDriverMonitor.fail(String.format("No option is selected in the element: %s", target));
    }
  }),
  storeSelectedLabels((target, value) -> {
    final WebElement e = findElement(target);
    final Select select = new Select(e);
    final String selectedOptions = select.getAllSelectedOptions().stream()
      .map(WebElement::getText)
      .collect(Collectors.joining(","));
    storage().storeVariable(value, selectedOptions);
  }),
  storeSelectedValue((target, value) -> {
    try {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      final String selectedValue = select.getFirstSelectedOption().getAttribute("value");
      storage().storeVariable(value, selectedValue);
    }
    catch (NoSuchElementException e) {
      WebDriverMonitor.fail(String.format("No option is selected in the element: %s", target));
    }
  }),
  storeSelectedValues((target, value) -> {
    final WebElement e = findElement(target);
    final Select select = new Select(e);
    final String selectedValues = select.getAllSelectedOptions().stream()
        .map(o -> o.getAttribute("value"))
        .collect(Collectors.joining(","));
    storage().storeVariable(value, selectedValues);
  }),
  /**
   * Stores under value whether at least one option is selected.
   */
  storeSomethingSelected((target, value) -> {
    final WebElement e = findElement(target);
    final Select select = new Select(e);
    final boolean isSomethingSelected = select.getAllSelectedOptions().size() > 0;
    storage().storeVariable(value, String.valueOf(isSomethingSelected));
  }),
  storeText((target, value) -> {
    final WebElement element = findElement(target);
    final String text = element.getText();
    storage().storeVariable(value, text);
  }),
  /**
   * containsText with a null target reads the body, so this stores whether the body text contains
   * target, or matches it when target has the regexp: prefix.
   */
  storeTextPresent((target, value) -> {
    final boolean containsText = Command.containsText().test(null, target);
    storage().storeVariable(value, String.valueOf(containsText));
  }),
  storeTextAndWait(storeText.command),
  /**
   * The page title is stored under target; value is not used.
   */
  storeTitle((target, value) -> {
    final String title = driver().getTitle();
    storage().storeVariable(target, title);
  }),
  storeTitleAndWait(storeTitle.command),
  /**
   * The element's value attribute is stored under value.
   */
  storeValue((target, value) -> {
    final WebElement element = findElement(target);
    final String elementValue = element.getAttribute("value");
    storage().storeVariable(value, elementValue);
  }),
  storeVisible((target, value) -> {
    final WebElement element = findElement(target);
    final boolean isVisible = element.isDisplayed();
    storage().storeVariable(value, String.valueOf(isVisible));
  }),
  /**
   * Any locator form works here, not only XPath; the count logic is the same as storeCssCount.
   */
  storeXpathCount((target, value) -> {
    final int count = findElements(target).size();
    storage().storeVariable(value, String.valueOf(count));
  }),

  // js
  assertEval(assertThat(isScriptResult())),
  verifyEval(assertEval.command),
  assertNotEval(assertThat(isScriptResult().negate())),
  verifyNotEval(assertNotEval.command),
  waitForEval(waitFor(isScriptResult())),
  waitForNotEval(waitFor(isScriptResult().negate())),

// Non-implemented
  addLocationStrategy(Command::notImplemented),
  addLocationStrategyAndWait(Command::notImplemented),
  addScript(Command::notImplemented),
  addScriptAndWait(Command::notImplemented),
  addSelection(Command::notImplemented),
  addSelectionAndWait(Command::notImplemented),
  ajaxWait(Command::notImplemented),
  ajaxWaitAndWait(Command::notImplemented),
  allowNativeXpath(Command::notImplemented),
  allowNativeXpathAndWait(Command::notImplemented),
  altKeyDown(Command::notImplemented),
  altKeyDownAndWait(Command::notImplemented),
  altKeyUp(Command::notImplemented),
  altKeyUpAndWait(Command::notImplemented),
  answerOnNextPrompt(Command::notImplemented),
  assertAllButtons(Command::notImplemented),
  assertAllFields(Command::notImplemented),
  assertAllLinks(Command::notImplemented),
  assertAllWindowIds(Command::notImplemented),
  assertAllWindowNames(Command::notImplemented),
  assertAllWindowTitles(Command::notImplemented),
  assertAttributeFromAllWindows(Command::notImplemented),
  assertCssCount(Command::notImplemented),
  assertCursorPosition(Command::notImplemented),
  assertElementIndex(Command::notImplemented),
  assertExpression(Command::notImplemented),
  assertHtmlSource(Command::notImplemented),
  assertMouseSpeed(Command::notImplemented),
  assertNotAllButtons(Command::notImplemented),
  assertNotAllFields(Command::notImplemented),
  assertNotAllLinks(Command::notImplemented),
  assertNotAllWindowIds(Command::notImplemented),
  assertNotAllWindowNames(Command::notImplemented),
  assertNotAllWindowTitles(Command::notImplemented),
  assertNotAttributeFromAllWindows(Command::notImplemented),
  assertNotCookie(Command::notImplemented),
  assertNotCookieByName(Command::notImplemented),
  assertNotCssCount(Command::notImplemented),
  assertNotCursorPosition(Command::notImplemented),
  assertNotElementIndex(Command::notImplemented),
  assertNotExpression(Command::notImplemented),
  assertNotHtmlSource(Command::notImplemented),
  assertNotMouseSpeed(Command::notImplemented),
  assertNotOrdered(Command::notImplemented),
  assertNotPrompt(Command::notImplemented),
  assertNotSpeed(Command::notImplemented),
  assertNotTable(Command::notImplemented),
  assertNotWhetherThisFrameMatchFrameExpression(Command::notImplemented),
  assertNotWhetherThisWindowMatchWindowExpression(Command::notImplemented),
  assertNotXpathCount(Command::notImplemented),
  assertOrdered(Command::notImplemented),
  assertPrompt(Command::notImplemented),
  assertPromptAndWait(Command::notImplemented),
  assertPromptNotPresent(Command::notImplemented),
  assertPromptPresent(Command::notImplemented),
  assertSpeed(Command::notImplemented),
  assertTable(Command::notImplemented),
  assertWhetherThisFrameMatchFrameExpression(Command::notImplemented),
  assertWhetherThisWindowMatchWindowExpression(Command::notImplemented),
  assertXpathCount(Command::notImplemented),
  assignId(Command::notImplemented),
  assignIdAndWait(Command::notImplemented),
  captureEntirePageScreenshot(Command::notImplemented),
  captureEntirePageScreenshotAndWait(Command::notImplemented),
  chooseCancelOnNextConfirmation(Command::notImplemented),
  chooseCancelOnNextPrompt(Command::notImplemented),
  chooseCancelOnNextPromptAndWait(Command::notImplemented),
  chooseOkOnNextConfirmation(Command::notImplemented),
  chooseOkOnNextConfirmationAndWait(Command::notImplemented),
  contextMenu(Command::notImplemented),
  contextMenuAndWait(Command::notImplemented),
  contextMenuAt(Command::notImplemented),
  contextMenuAtAndWait(Command::notImplemented),
  controlKeyDown(Command::notImplemented),
  controlKeyDownAndWait(Command::notImplemented),
  controlKeyUp(Command::notImplemented),
  controlKeyUpAndWait(Command::notImplemented),
  deselectPopUp(Command::notImplemented),
  deselectPopUpAndWait(Command::notImplemented),
  domWait(Command::notImplemented),
  domWaitAndWait(Command::notImplemented),
  editContent(Command::notImplemented),
  editContentAndWait(Command::notImplemented),
  highlight(Command::notImplemented),
  highlightAndWait(Command::notImplemented),
  ignoreAttributesWithoutValue(Command::notImplemented),
  ignoreAttributesWithoutValueAndWait(Command::notImplemented),
  keyDown(Command::notImplemented),
  keyDownAndWait(Command::notImplemented),
  keyPress(Command::notImplemented),
  keyPressAndWait(Command::notImplemented),
  keyUp(Command::notImplemented),
  keyUpAndWait(Command::notImplemented),
  metaKeyDown(Command::notImplemented),
  metaKeyDownAndWait(Command::notImplemented),
  metaKeyUp(Command::notImplemented),
  metaKeyUpAndWait(Command::notImplemented),
  mouseDown(Command::notImplemented),
  mouseDownAndWait(Command::notImplemented),
  mouseDownAt(Command::notImplemented),
  mouseDownAtAndWait(Command::notImplemented),
  mouseDownRight(Command::notImplemented),
  mouseDownRightAndWait(Command::notImplemented),
  mouseDownRightAt(Command::notImplemented),
  mouseDownRightAtAndWait(Command::notImplemented),
  mouseOut(Command::notImplemented),
  mouseOutAndWait(Command::notImplemented),
  mouseUp(Command::notImplemented),
  mouseUpAndWait(Command::notImplemented),
  mouseUpAt(Command::notImplemented),
  mouseUpAtAndWait(Command::notImplemented),
  mouseUpRight(Command::notImplemented),
  mouseUpRightAndWait(Command::notImplemented),
  mouseUpRightAt(Command::notImplemented),
  mouseUpRightAtAndWait(Command::notImplemented),
  openWindow(Command::notImplemented),
  openWindowAndWait(Command::notImplemented),
  pageWait(Command::notImplemented),
  pageWaitAndWait(Command::notImplemented),
  prePageWait(Command::notImplemented),
  prePageWaitAndWait(Command::notImplemented),
  removeAllSelections(Command::notImplemented),
  removeAllSelectionsAndWait(Command::notImplemented),
  removeScript(Command::notImplemented),
  removeScriptAndWait(Command::notImplemented),
  removeSelection(Command::notImplemented),
  removeSelectionAndWait(Command::notImplemented),
  rollup(Command::notImplemented),
  rollupAndWait(Command::notImplemented),
  selectPopUp(Command::notImplemented),
  selectPopUpAndWait(Command::notImplemented),
  setCursorPosition(Command::notImplemented),
  setCursorPositionAndWait(Command::notImplemented),
  setMouseSpeed(Command::notImplemented),
  setMouseSpeedAndWait(Command::notImplemented),
  setSpeed(Command::notImplemented),
  setSpeedAndWait(Command::notImplemented),
  setTimeout(Command::notImplemented),
  shiftKeyDown(Command::notImplemented),
  shiftKeyDownAndWait(Command::notImplemented),
  shiftKeyUp(Command::notImplemented),
  shiftKeyUpAndWait(Command::notImplemented),
  showElement(Command::notImplemented),
  showElementAndWait(Command::notImplemented),
  storeAllWindowIds(Command::notImplemented),
  storeAllWindowNames(Command::notImplemented),
  storeAllWindowTitles(Command::notImplemented),
  storeAttributeFromAllWindows(Command::notImplemented),
  storeCursorPosition(Command::notImplemented),
  storeElementIndex(Command::notImplemented),
  storeExpression(Command::notImplemented),
  storeMouseSpeed(Command::notImplemented),
  storeOrdered(Command::notImplemented),
  storePrompt(Command::notImplemented),
  storePromptPresent(Command::notImplemented),
  storeSelectedIndex(Command::notImplemented),
  storeSelectedIndexes(Command::notImplemented),
  storeSpeed(Command::notImplemented),
  storeTable(Command::notImplemented),
  storeWhetherThisFrameMatchFrameExpression(Command::notImplemented),
  storeWhetherThisWindowMatchWindowExpression(Command::notImplemented),
  typeKeys(Command::notImplemented),
  typeKeysAndWait(Command::notImplemented),
  useXpathLibrary(Command::notImplemented),
  useXpathLibraryAndWait(Command::notImplemented),
  verifyAllButtons(Command::notImplemented),
  verifyAllFields(Command::notImplemented),
  verifyAllLinks(Command::notImplemented),
  verifyAllWindowIds(Command::notImplemented),
  verifyAllWindowNames(Command::notImplemented),
  verifyAllWindowTitles(Command::notImplemented),
  verifyAttributeFromAllWindows(Command::notImplemented),
  verifyCssCount(Command::notImplemented),
  verifyCursorPosition(Command::notImplemented),
  verifyElementIndex(Command::notImplemented),
  verifyExpression(Command::notImplemented),
  verifyHtmlSource(Command::notImplemented),
  verifyMouseSpeed(Command::notImplemented),
  verifyNotAllButtons(Command::notImplemented),
  verifyNotAllFields(Command::notImplemented),
  verifyNotAllLinks(Command::notImplemented),
  verifyNotAllWindowIds(Command::notImplemented),
  verifyNotAllWindowNames(Command::notImplemented),
  verifyNotAllWindowTitles(Command::notImplemented),
  verifyNotAttributeFromAllWindows(Command::notImplemented),
  verifyNotCookie(Command::notImplemented),
  verifyNotCookieByName(Command::notImplemented),
  verifyNotCssCount(Command::notImplemented),
  verifyNotCursorPosition(Command::notImplemented),
  verifyNotElementIndex(Command::notImplemented),
  verifyNotExpression(Command::notImplemented),
  verifyNotHtmlSource(Command::notImplemented),
  verifyNotMouseSpeed(Command::notImplemented),
  verifyNotOrdered(Command::notImplemented),
  verifyNotPrompt(Command::notImplemented),
  verifyNotSpeed(Command::notImplemented),
  verifyNotTable(Command::notImplemented),
  verifyNotWhetherThisFrameMatchFrameExpression(Command::notImplemented),
  verifyNotWhetherThisWindowMatchWindowExpression(Command::notImplemented),
  verifyNotXpathCount(Command::notImplemented),
  verifyOrdered(Command::notImplemented),
  verifyPrompt(Command::notImplemented),
  verifyPromptNotPresent(Command::notImplemented),
  verifyPromptPresent(Command::notImplemented),
  verifySpeed(Command::notImplemented),
  verifyTable(Command::notImplemented),
  verifyWhetherThisFrameMatchFrameExpression(Command::notImplemented),
  verifyWhetherThisWindowMatchWindowExpression(Command::notImplemented),
  verifyXpathCount(Command::notImplemented),
  waitForAllButtons(Command::notImplemented),
  waitForAllFields(Command::notImplemented),
  waitForAllLinks(Command::notImplemented),
  waitForAllWindowIds(Command::notImplemented),
  waitForAllWindowNames(Command::notImplemented),
  waitForAllWindowTitles(Command::notImplemented),
  waitForAttributeFromAllWindows(Command::notImplemented),
  waitForCondition(Command::notImplemented),
  waitForCssCount(Command::notImplemented),
  waitForCursorPosition(Command::notImplemented),
  waitForElementHeight(Command::notImplemented),
  waitForElementIndex(Command::notImplemented),
  waitForElementPositionLeft(Command::notImplemented),
  waitForElementPositionTop(Command::notImplemented),
  waitForElementWidth(Command::notImplemented),
  waitForExpression(Command::notImplemented),
  waitForFrameToLoad(Command::notImplemented),
  waitForHtmlSource(Command::notImplemented),
  waitForMouseSpeed(Command::notImplemented),
  waitForNotAllButtons(Command::notImplemented),
  waitForNotAllFields(Command::notImplemented),
  waitForNotAllLinks(Command::notImplemented),
  waitForNotAllWindowIds(Command::notImplemented),
  waitForNotAllWindowNames(Command::notImplemented),
  waitForNotAllWindowTitles(Command::notImplemented),
  waitForNotAttributeFromAllWindows(Command::notImplemented),
  waitForNotCookie(Command::notImplemented),
  waitForNotCookieByName(Command::notImplemented),
  waitForNotCssCount(Command::notImplemented),
  waitForNotCursorPosition(Command::notImplemented),
  waitForNotElementHeight(Command::notImplemented),
  waitForNotElementIndex(Command::notImplemented),
  waitForNotElementPositionLeft(Command::notImplemented),
  waitForNotElementPositionTop(Command::notImplemented),
  waitForNotElementWidth(Command::notImplemented),
  waitForNotExpression(Command::notImplemented),
  waitForNotHtmlSource(Command::notImplemented),
  waitForNotMouseSpeed(Command::notImplemented),
  waitForNotOrdered(Command::notImplemented),
  waitForNotPrompt(Command::notImplemented),
  waitForNotSpeed(Command::notImplemented),
  waitForNotTable(Command::notImplemented),
  waitForNotWhetherThisFrameMatchFrameExpression(Command::notImplemented),
  waitForNotWhetherThisWindowMatchWindowExpression(Command::notImplemented),
  waitForNotXpathCount(Command::notImplemented),
  waitForOrdered(Command::notImplemented),
  waitForPopUp(Command::notImplemented),
  waitForPrompt(Command::notImplemented),
  waitForPromptNotPresent(Command::notImplemented),
  waitForPromptPresent(Command::notImplemented),
  waitForSpeed(Command::notImplemented),
  waitForTable(Command::notImplemented),
  waitForWhetherThisFrameMatchFrameExpression(Command::notImplemented),
  waitForWhetherThisWindowMatchWindowExpression(Command::notImplemented),
  waitForXpathCount(Command::notImplemented),
  waitPreparation(Command::notImplemented),
  waitPreparationAndWait(Command::notImplemented),
  windowFocus(Command::notImplemented),
  windowFocusAndWait(Command::notImplemented),
  windowMaximize(Command::notImplemented),
  windowMaximizeAndWait(Command::notImplemented);

  /**
   * Every constant is reduced by the constructors below to this single target, value, wait form.
   */
  private final TriConsumer<String, String, Integer> command;
  /**
   * Combined with Script.WEBDRIVER_ERROR in notImplemented to build the reported error code.
   */
  private static final int NOT_IMPLEMENTED_ERROR = 99;

  /**
   * These patterns are assigned only after every constant has been built, so they may be read
   * inside command lambdas at run time but not while a constant is constructed. In SELECTOR, group
   * 1 is the prefix and group 2 the rest, so css=div.a gives css and div.a; since dot does not
   * match line breaks, a multi-line target fails to match.
   */
  private static final Pattern SELECTOR = Pattern.compile("^(id|css|xpath|name|link|partialLink|tag|class|script|identifier|index|relative)=(.*)");
  /**
   * Group 1 is the exact window title to look for.
   */
  private static final Pattern WINDOW_TITLE = Pattern.compile("^title=(.*)");
  /**
   * Group 1 is the regex that follows the regexp: prefix.
   */
  private static final Pattern REGEX = Pattern.compile("^regexp:(.*)");

  /**
   * The constructor is picked by the lambda's parameter count: none, target only, target and
   * value, or all three; the narrower forms simply drop the arguments they do not take.
   */
  private Command(final Runnable command) {
    this.command = (target, value, wait) -> command.run();
  }

  private Command(final Consumer<String> command) {
    this.command = (target, value, wait) -> command.accept(target);
  }

  private Command(final BiConsumer<String, String> command) {
    this.command = (target, value, wait) -> command.accept(target, value);
  }

  private Command(final TriConsumer<String, String, Integer> command) {
    this.command = command;
  }

  /**
   * Public entry point: any Exception from the command is wrapped in CommandFailedException
   * together with this constant, its arguments, step and stage; Errors pass through unwrapped.
   */
  public void run(final String target, final String value, final Integer wait, Integer step, String stage) {
    try {
      command.accept(target, value, wait);
    } catch (Exception ex) {
      throw new CommandFailedException(this, target, value, ex, step, stage);
    }
  }

  /**
   * Unwrapped form for constants that delegate to another constant, so that the public run wraps
   * an exception only once.
   */
  private void run(final String target, final String value, final Integer wait) {
    command.accept(target, value, wait);
  }

  /**
   * Three-argument counterpart of BiConsumer, used here with target, value and wait.
   */
  @FunctionalInterface
  public interface TriConsumer<T, U, V> {

    void accept(T t, U u, V v);

    /**
     * after is taken as a raw TriConsumer, so its argument types are not checked at compile time;
     * it runs only if this consumer returns normally.
     */
    default TriConsumer<T, U, V> andThen(TriConsumer after) {
      Objects.requireNonNull(after);
      return (l, m, r) -> {
        accept(l, m, r);
        after.accept(l, m, r);
      };
    }

  }

  /**
   * The arguments are unused; the two-String signature lets Command::notImplemented serve as a
   * BiConsumer constant body.
   */
  private static void notImplemented(final String target, final String value) {
    WebDriverMonitor.fail(Script.WEBDRIVER_ERROR + NOT_IMPLEMENTED_ERROR, "Not implemented.");
  }

  /**
   * Looked up on every call, so a command acts on whichever driver WebDriverMonitor holds at that
   * moment.
   */
  private static WebDriver driver() {
    return WebDriverMonitor.getDriver();
  }

  /**
   * Variable storage of the current script context, written by all store commands.
   */
  private static ScriptStorage storage() {
    return ScriptContextHolder.getContext().getStorage();
  }

  private static BrowserWindows browserWindows() {
    return ScriptContextHolder.getContext().getBrowserWindows();
  }

  /**
   * Polls predicate with the command's own target and value until it returns true, ignoring the
   * driver WebDriverWait passes in; wait is the WebDriverWait timeout, which the failure message
   * reports in seconds.
   */
  private static TriConsumer<String, String, Integer> waitFor(final BiPredicate<String, String> predicate) {
    return (target, value, wait) -> {
      try {
        new WebDriverWait(driver(), wait).until(w -> predicate.test(target, value));
      }
      catch (TimeoutException ex) {
        WebDriverMonitor.fail(String.format("Assertion failed after %d seconds.", wait));
      }
    };
  }

  /**
   * Exceptions thrown by the predicate, such as NoSuchElementException, pass straight through
   * instead of becoming an assertion failure.
   */
  private static TriConsumer<String, String, Integer> assertThat(final BiPredicate<String, String> predicate) {
   return (target, value, wait) -> {
     if (!predicate.test(target, value)) {
       WebDriverMonitor.fail("Assertion failed.");
     }
   };
  }

  private static Pattern selector() {
    return SELECTOR;
  }

  private static Pattern windowTitle() {
    return WINDOW_TITLE;
  }

  /**
   * Resolves a locator: null or empty means body, a leading // means XPath, a known prefix=rest
   * picks the By strategy, and anything else is tried as an id, then as a name. For example
   * id=login uses By.id with login, while plain login tries id login first and then name login.
   */
  private static WebElement findElement(String target) {
    By by = null;
    if (target == null || target.isEmpty()) {
      by = By.tagName("body");
    }
    else if (target.startsWith("//")) {
      by = By.xpath(target);
    }
    else {
      final Matcher m = SELECTOR.matcher(target);
      if (m.matches()) {
        // From here target holds only the part after the equals sign, which the id-then-name
        // fallback below also uses.
        target = m.group(2);
        // index= and relative= match SELECTOR but have no case here, so, like identifier=, their
        // remainder goes to the id-then-name lookup.
        switch (m.group(1)) {
          case "id":
            by = By.id(target);
            break;
          case "css":
            by = By.cssSelector(target);
            break;
          case "xpath":
            by = By.xpath(target);
            break;
          case "name":
            by = By.name(target);
            break;
          case "link":
            by = By.linkText(target);
            break;
          case "partialLink":
            by = By.partialLinkText(target);
            break;
          case "tag":
            by = By.tagName(target);
            break;
          case "class":
            by = By.cssSelector("." + target.trim().replaceAll("\\s+","."));
            break;
          case "identifier":
            // resolved below by id, then by name
            break;
          case "script":
            // The script must return an element; a null result is raised as NoSuchElementException
            // so that isElement and the waits treat it as absent, and a non-element result makes
            // the cast throw ClassCastException.
            final WebElement e = (WebElement) ((JavascriptExecutor) driver()).executeScript(target);
            if (e == null) {
              throw new NoSuchElementException("Target element not found.");
            }
            return e;
        }
      }
    }
    if (by != null) {
      return driver().findElement(by);
    }
    // Id is tried first; only when it throws NoSuchElementException is the name tried, and that
    // lookup's exception propagates.
    try {
      return driver().findElement(By.id(target));
    }
    catch (NoSuchElementException ex) {
      return driver().findElement(By.name(target));
    }
  }

  /**
   * Uses the same locator rules as findElement but returns every match and never throws on zero
   * matches; a script locator yields a one-element list.
   */
  private static List<WebElement> findElements(String target) {
    By by = null;
    if (target == null || target.isEmpty()) {
      by = By.tagName("body");
    }
    else if (target.startsWith("//")) {
      by = By.xpath(target);
    }
    else {
      final Matcher m = SELECTOR.matcher(target);
      if (m.matches()) {
        target = m.group(2);
        switch (m.group(1)) {
          case "id":
            by = By.id(target);
            break;
          case "css":
            by = By.cssSelector(target);
            break;
          case "xpath":
            by = By.xpath(target);
            break;
          case "name":
            by = By.name(target);
            break;
          case "link":
            by = By.linkText(target);
            break;
          case "partialLink":
            by = By.partialLinkText(target);
            break;
          case "tag":
            by = By.tagName(target);
            break;
          case "class":
            by = By.cssSelector("." + target.trim().replaceAll("\\s+","."));
            break;
          case "identifier":
            // resolved below by id, then by name
            break;
          case "script":
            WebElement e = (WebElement) ((JavascriptExecutor) driver()).executeScript(target);
            if (e == null) {
              throw new NoSuchElementException("Target element not found.");
            }
            return Collections.singletonList(e);
        }
      }
    }
    if (by != null) {
      final List<WebElement> elements = driver().findElements(by);
      return elements != null ? elements : Collections.emptyList();
    }
    // An id match wins whenever it finds anything; otherwise the name lookup's result, possibly
    // empty, is returned.
    final List<WebElement> elements = driver().findElements(By.id(target));
    if (elements != null && !elements.isEmpty()) {
      return elements;
    }
    final List<WebElement> byName = driver().findElements(By.name(target));
    return byName != null ? byName : Collections.emptyList();
  }

  /**
   * Only NoSuchElementException means absent; any other exception from the lookup propagates.
   */
  private static BiPredicate<String, String> isElement() {
    return (target, value)-> {
      try {
        findElement(target);
        return true;
      }
      catch (NoSuchElementException ex) {
        return false;
      }
    };
  }

  private static BiPredicate<String, String> containsText() {
    return (target, value) -> {
      return regexOrContains(findElement(target).getText(), value);
    };
  }

  private static BiPredicate<String, String> isBodyText() {
    return (target, value) -> {
      // findElement(null) resolves to body, and target, not value, is the expected text.
      return regexOrExactMatch(findElement(null).getText(), target);
    };
  }

  private static BiPredicate<String, String> isLocation() {
    return (target, value) -> {
      return regexOrExactMatch(driver().getCurrentUrl(), target);
    };
  }

  /**
   * The alert is switched to and accepted before comparing, so it is closed whatever the result; a
   * null or empty target passes for any alert text.
   */
  private static BiPredicate<String, String> isAlert() {
    return (target, value) -> {
      try {
        final Alert alert = driver().switchTo().alert();
        final String s = alert.getText();
        alert.accept();
        if (target == null || target.isEmpty()) {
          return true;
        }
        return regexOrExactMatch(s, target);
      }
      catch (NoAlertPresentException ex) {
        return false;
      }
    };
  }

  /**
   * Does not accept the alert: no alert gives true, an alert with an empty target gives false, and
   * otherwise the result is true only when the alert text does not match target.
   */
  private static BiPredicate<String, String> isNotAlert() {
    return (target, value) -> {
      try {
        final Alert alert = driver().switchTo().alert();
        final String s = alert.getText();
        if (target == null || target.isEmpty()) {
          return false;
        }
        return !regexOrExactMatch(s, target);
      }
      catch (NoAlertPresentException ex) {
        return true;
      }
    };
  }

  /**
   * target is "locator@attribute", split at the last '@' only, so an XPath locator such as
   * "//img[@id='logo']@src" keeps its own '@'. "id=logo@src" reads src of id=logo.
   */
  private static BiPredicate<String, String> isAttribute() {
    return (target, value) -> {
      // The limit of 2 keeps an empty attribute name for a target ending in @; a target with no @
      // yields one part and is rejected.
      final String[] arr = target.split("@(?=[^@]*$)", 2);
      if (arr.length != 2) {
        throw new IllegalArgumentException("Invalid attribute locator.");
      }
      // An attribute the element lacks comes back as null from getAttribute, and regexOrExactMatch
      // then throws NullPointerException.
      return regexOrExactMatch(findElement(arr[0]).getAttribute(arr[1]), value);
    };
  }

  private static BiPredicate<String, String> isChecked() {
    return (target, value) -> {
      return findElement(target).isSelected();
    };
  }

  private static BiPredicate<String, String> hasValue() {
    return (target, value) -> {
      return regexOrExactMatch(findElement(target).getAttribute("value"), value);
    };
  }

  private static BiPredicate<String, String> isTitle() {
    return (target, value) -> {
      return regexOrExactMatch(driver().getTitle(), target);
    };
  }


  private static BiPredicate<String, String> isVisible() {
    return (target, value) -> {
      return findElement(target).isDisplayed();
    };
  }

  private static BiPredicate<String, String> isEditable() {
    return (target, value) -> {
      return findElement(target).isEnabled();
    };
  }

  private static BiPredicate<String, String> isDocumentReady() {
    return (target, value) -> {
      final JavascriptExecutor js = (JavascriptExecutor) driver();
      // The cast expects a string result; document.readyState is loading, interactive or complete,
      // and only complete passes.
      final String readyState = (String) js.executeScript("return document.readyState");
      return readyState.equals("complete");
    };
  }

  private static BiPredicate<String, String> hasOptions() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      // containsAll is applied in both directions, so order and repeats do not matter: value a,b
      // passes for options b,a,a but not for a,b,c.
      final List<String> optionsToAssert = Arrays.asList(value.split(","));
      final List<String> selectOptions = select.getOptions().stream()
          .map(o -> o.getAttribute("value"))
          .collect(Collectors.toList());
      return selectOptions.containsAll(optionsToAssert) && optionsToAssert.containsAll(selectOptions);
    };
  }

  private static BiPredicate<String, String> hasSelectedId() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      final WebElement selectedOption = select.getFirstSelectedOption();
      // The first selected option's id is compared exactly with value, with no regexp: support;
      // nothing selected makes getFirstSelectedOption throw.
      return selectedOption.getAttribute("id").equals(value);
    };
  }

  private static BiPredicate<String, String> hasSelectedIds() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      final List<String> optionsIdsToAssert = Arrays.asList(value.split(","));
      final List<String> selectOptionsIds = select.getAllSelectedOptions().stream()
          .map(o -> o.getAttribute("id"))
          .collect(Collectors.toList());
      return selectOptionsIds.containsAll(optionsIdsToAssert) && optionsIdsToAssert.containsAll(selectOptionsIds);
    };
  }

  private static BiPredicate<String, String> hasSelectedIndex() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      // value is a position in getOptions counted from 0; for example 2 passes when the third
      // option is the first selected one, and a non-numeric value throws NumberFormatException.
      final int indexToAssert = Integer.parseInt(value);
      final WebElement selectedOption = select.getFirstSelectedOption();
      final List<WebElement> selectOptions = select.getOptions();
      return selectOptions.indexOf(selectedOption) == indexToAssert;
    };
  }

  private static BiPredicate<String, String> hasSelectedIndexes() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      // For example value 0,2 passes only when exactly the first and third options are selected,
      // in any order.
      final List<Integer> indexesToAssert = Arrays.stream(value.split(","))
          .map(Integer::parseInt)
          .collect(Collectors.toList());
      final List<WebElement> selectOptions = select.getOptions();
      final List<Integer> selectedOptionsIds = select.getAllSelectedOptions().stream()
          .map(selectOptions::indexOf)
          .collect(Collectors.toList());
      return selectedOptionsIds.containsAll(indexesToAssert) && indexesToAssert.containsAll(selectedOptionsIds);
    };
  }

  private static BiPredicate<String, String> hasSelectedLabel() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      final WebElement selectedOption = select.getFirstSelectedOption();
      // The label is the option's visible text, compared exactly with value.
      return selectedOption.getText().equals(value);
    };
  }

  private static BiPredicate<String, String> hasSelectedLabels() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      final List<String> optionsLabelsToAssert = Arrays.asList(value.split(","));
      final List<String> selectOptionsLabels = select.getAllSelectedOptions().stream()
          .map(WebElement::getText)
          .collect(Collectors.toList());
      return selectOptionsLabels.containsAll(optionsLabelsToAssert) && optionsLabelsToAssert.containsAll(selectOptionsLabels);
    };
  }

  private static BiPredicate<String, String> hasSelectedValue() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      final WebElement selectedOption = select.getFirstSelectedOption();
      return selectedOption.getAttribute("value").equals(value);
    };
  }

  private static BiPredicate<String, String> hasSelectedValues() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      final List<String> optionsValuesToAssert = Arrays.asList(value.split(","));
      final List<String> selectOptionsValues = select.getAllSelectedOptions().stream()
          .map(o -> o.getAttribute("value"))
          .collect(Collectors.toList());
      return selectOptionsValues.containsAll(optionsValuesToAssert) && optionsValuesToAssert.containsAll(selectOptionsValues);
    };
  }

  private static BiPredicate<String, String> hasSomethingSelected() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final Select select = new Select(e);
      // True when at least one option is selected; target and the select element must exist or
      // findElement throws.
      return select.getAllSelectedOptions().size() > 0;
    };
  }

  private static BiPredicate<String, String> hasWidth() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final int widthToAssert = Integer.parseInt(value);
      // The comparison is exact; for example value 120 fails for an element 121 pixels wide.
      return e.getSize().getWidth() == widthToAssert;
    };
  }

  private static BiPredicate<String, String> hasPositionTop() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final int positionToAssert = Integer.parseInt(value);
      return e.getLocation().getY() == positionToAssert;
    };
  }

  private static BiPredicate<String, String> hasPositionLeft() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final int positionToAssert = Integer.parseInt(value);
      return e.getLocation().getX() == positionToAssert;
    };
  }

  private static BiPredicate<String, String> hasHeight() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final int heightToAssert = Integer.parseInt(value);
      return e.getSize().getHeight() == heightToAssert;
    };
  }

  private static BiPredicate<String, String> hasCookieNamed() {
    return (target, value) -> {
      final Cookie cookie = driver().manage().getCookieNamed(target);
      // getCookieNamed returns null when no cookie has that name, which is the only case that
      // yields false.
      return cookie != null;
    };
  }

  private static BiPredicate<String, String> hasCookie() {
    return (target, value) -> {
      final Set<Cookie> cookies = driver().manage().getCookies();
      // True when any single cookie matches both: target regexp:^sess with value regexp:.+ passes
      // for a cookie whose name starts with sess and whose value is non-empty.
      return cookies.stream()
          .anyMatch(c -> regexOrExactMatch(c.getName(), target) && regexOrExactMatch(c.getValue(), value));
    };
  }

  private static BiPredicate<String, String> isScriptResult() {
    return (target, value) -> {
      try {
        // String.valueOf turns a null result into null and a whole number into its digits, so
        // value must be written in that form.
        return value.equals(String.valueOf(((JavascriptExecutor) driver()).executeScript(target)));
      }
      catch (Exception ex) {
        return false;
      }
    };
  }

  /**
   * Returns false with no alert so that assertThat fails the step; an open alert is accepted
   * before its text is stored.
   */
  private static BiPredicate<String, String> storeAlert() {
    return (target, value) -> {
      try {
        final Alert alert = driver().switchTo().alert();
        final String message = alert.getText();
        alert.accept();
        storage().storeVariable(target, message);
        return true;
      }
      catch (NoAlertPresentException ex) {
        return false;
      }
    };
  }

  private static BiConsumer<String, String> createCookie() {
    return (target, value) -> {
      final Cookie cookie = new Cookie(target, value);
      driver().manage().addCookie(cookie);
    };
  }

  private static BiConsumer<String, String> doPause() {
    return (target, value) -> {
      try {
        // Thread.sleep counts milliseconds, so value 1500 pauses 1.5 seconds; a negative value
        // makes sleep throw IllegalArgumentException, and a non-numeric one throws
        // NumberFormatException, neither caught here.
        final int timeout = Integer.parseInt(value);
        Thread.sleep(timeout);
      }
      catch (InterruptedException e) {
        WebDriverMonitor.fail("Interrupted while on pause.");
      }
    };
  }

  /**
   * Writes value to the browser console, passed to the script as its argument so that it is
   * logged as it is. target is unused.
   */
  private static BiConsumer<String, String> doEcho() {
    return (target, value) -> {
      try {
        final JavascriptExecutor js = (JavascriptExecutor) driver();
        js.executeScript("console.log(arguments[0]);", value);
      }
      catch (Exception e) {
        WebDriverMonitor.fail("JavaScript error while logging to the console.");
      }
    };
  }

  private static BiConsumer<String, String> dragAndDrop() {
    return (target, value) -> {
      // dragAndDropBy moves the element by the offset relative to where it starts.
      final WebElement sourceElement = findElement(target);
      final Point coordinates = transformValueToPoint(value);
      new Actions(driver()).dragAndDropBy(sourceElement, coordinates.getX(), coordinates.getY()).perform();
    };
  }

  private static BiConsumer<String, String> dragAndDropToObject() {
    return (target, value) -> {
      final WebElement sourceElement = findElement(target);
      // value is resolved with the same locator rules as target.
      final WebElement targetElement = findElement(value);
      new Actions(driver()).dragAndDrop(sourceElement, targetElement).perform();
    };
  }

  private static BiConsumer<String, String> mouseMove() {
    return (target, value) -> {
      final WebElement targetElement = findElement(target);
      new Actions(driver()).moveToElement(targetElement).perform();
    };
  }

  private static BiConsumer<String, String> mouseMoveAt() {
    return (target, value) -> {
      final WebElement targetElement = findElement(target);
      final Point coordinates = transformValueToPoint(value);
      // The x,y offset from value is passed to moveToElement together with the element.
      new Actions(driver()).moveToElement(targetElement, coordinates.getX(), coordinates.getY()).perform();
    };
  }

  private static BiConsumer<String, String> clickAt() {
    return (target, value) -> {
      // getRelativeElement picks the element under the offset point; the click then lands on that
      // element rather than the exact point.
      final WebElement elementToClick = getRelativeElement(target, value);
      new Actions(driver()).click(elementToClick).perform();
    };
  }

  private static BiConsumer<String, String> doubleClickAt() {
    return (target, value) -> {
      final WebElement elementToClick = getRelativeElement(target, value);
      new Actions(driver()).doubleClick(elementToClick).perform();
    };
  }

  /**
   * target is the text to store and value the variable's name.
   */
  private static BiConsumer<String, String> store() {
    return (target, value) -> storage().storeVariable(value, target);
  }

  private static BiConsumer<String, String> doFireEvent() {
    return (target, value) -> {
      final WebElement e = findElement(target);
      final JavascriptExecutor js = (JavascriptExecutor) driver();
      // value fills all three %s slots, placed as is between double quotes in the script, so it
      // must be a bare event name such as change. The event bubbles and is cancelable; the
      // createEventObject branch serves browsers without document.createEvent.
      final String script = String.format("var event; var element = arguments[0];\n" +
          "\n" +
          "if (document.createEvent) {\n" +
          "  event = document.createEvent(\"HTMLEvents\");\n" +
          "  event.initEvent(\"%s\", true, true);\n" +
          "} else {\n" +
          "  event = document.createEventObject();\n" +
          "  event.eventType = \"%s\";\n" +
          "}\n" +
          "\n" +
          "event.eventName = \"%s\";\n" +
          "\n" +
          "if (document.createEvent) {\n" +
          "  element.dispatchEvent(event);\n" +
          "} else {\n" +
          "  element.fireEvent(\"on\" + event.eventType, event);\n" +
          "}", value, value, value);
      // The element is passed in as arguments[0] instead of being located again inside the script.
      js.executeScript(script, e);
    };
  }

  private static TriConsumer<String, String, Integer> waitForElement() {
    return (target, value, wait) -> {
      try {
        // waitFor already reports a timeout through WebDriverMonitor.fail; if that raises
        // CheckFailedException, it is replaced here by a message naming the element and the wait.
        waitFor(isElement()).accept(target, value, wait);
      }
      catch (CheckFailedException ex) {
        WebDriverMonitor.fail(String.format("Element '%s' not found in %d seconds.", target, wait));
      }
    };
  }

  /**
   * Turns a command into a predicate that is true when the command returns normally, then polls
   * it. Each failed attempt reruns the whole command, so actions done before an exception, such as
   * type's clear, repeat; the last exception is dropped and only the timeout message is reported.
   */
  private static TriConsumer<String, String, Integer> waitAndRun(final TriConsumer<String, String, Integer> command) {
    return (target, value, wait) -> {
      waitFor((t, v) -> {
        try {
          // The step's own wait value is passed through to the command on every attempt.
          command.accept(t, v, wait);
          return true;
        }
        catch (Exception ex) {
          return false;
        }
      }).accept(target, value, wait);
    };
  }

  /**
   * Each ${KEY_NAME} token naming a Selenium Keys constant is replaced by that key; for example
   * user${KEY_TAB}pass types user, Tab, pass. Tokens with unknown names stay as literal text.
   */
  private static void sendKeys(final String target, final String value) {
    String keys = value;
    if (keys != null) {
      for (Keys k : Keys.values()) {
        keys = keys.replace(String.format("${KEY_%s}", k.name()), k);
      }
    }
    findElement(target).sendKeys(keys);
  }

  /**
   * A regex argument starting with regexp: has the rest compiled and searched with find, so it
   * matches anywhere unless anchored: regexp:Home matches Home page. Otherwise the plain test gets
   * the whole string; a null regex throws NullPointerException, and a bad pattern throws
   * PatternSyntaxException.
   */
  private static boolean regexOrTest(final String stringToMatch, final Predicate<String> test, final String regex) {
    final Matcher m = REGEX.matcher(regex);
    if (!m.matches()) {
      return test.test(regex);
    }
    return Pattern.compile(m.group(1)).matcher(stringToMatch).find();
  }

  private static boolean regexOrExactMatch(final String stringToMatch, final String regex) {
    // stringToMatch must not be null: the bound reference stringToMatch::equals throws
    // NullPointerException as soon as it is created.
    return regexOrTest(stringToMatch, stringToMatch::equals, regex);
  }

  private static boolean regexOrContains(final String stringToMatch, final String regex) {
    // Substring check: Home page contains Home, so this gives true where regexOrExactMatch gives
    // false.
    return regexOrTest(stringToMatch, stringToMatch::contains, regex);
  }

  /**
   * Returns whatever document.elementFromPoint gives for the point, which is in page coordinates
   * as getLocation gives them and is moved into the viewport by the page's scroll offset.
   */
  private static WebElement getElementByCoordinates(Point coordinates) {
    final JavascriptExecutor js = (JavascriptExecutor) driver();
    return (WebElement) js.executeScript("return document.elementFromPoint(arguments[0] - window.pageXOffset, arguments[1] - window.pageYOffset)"
            , coordinates.getX(), coordinates.getY());
  }

  /**
   * Adds the value offset to target's page location: an element at 100,200 with value 10,5 gives
   * the point 110,205, which getElementByCoordinates then converts to viewport coordinates.
   */
  private static WebElement getRelativeElement(String target, String value) {
    final Point offset = transformValueToPoint(value);
    final WebElement sourceElement = findElement(target);
    final int elementX = sourceElement.getLocation().getX();
    final int elementY = sourceElement.getLocation().getY();
    final int xCoordinate = elementX + offset.getX();
    final int yCoordinate = elementY + offset.getY();
    return getElementByCoordinates(new Point(xCoordinate, yCoordinate));
  }

  private static Point transformValueToPoint(String value) {
    // value must be x,y with integers and no spaces: Integer.parseInt does not trim, so 10, 5
    // throws NumberFormatException, and a value without a comma throws
    // ArrayIndexOutOfBoundsException. Parts after the second are ignored.
    final String[] coordinates = value.split(",");
    final int x = Integer.parseInt(coordinates[0]);
    final int y = Integer.parseInt(coordinates[1]);
    return new Point(x, y);
  }

}
