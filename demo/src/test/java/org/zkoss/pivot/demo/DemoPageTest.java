/*
 * Starts the built web app in an embedded Jetty on a free port and drives it with headless
 * Chromium, sharing one server, one browser and one download directory across all tests. Before
 * each test the page is reloaded, which gives a new composer and a new model, so a test's changes
 * don't carry into the next. The helpers find row headers, field-control rows and dialog items by
 * CSS selector. They wait through redraws, which can make elements stale. The tests check the
 * rendered sums, opening nodes, events, dragging fields, the subtotal dialog and both exports.
 */
package org.zkoss.pivot.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * The demo served by Jetty and used in headless Chromium.
 */
public class DemoPageTest {
	private static Server _server;
	private static WebDriver _driver;
	private static String _url;
	private static Path _downloads;

	@BeforeAll
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port.
		_server = new Server(0);
		// the web app as the build lays it out, its jars bringing the framework's servlets
		_server.setHandler(new WebAppContext(System.getProperty("demo.webapp"), "/"));
		_server.start();
		// The chosen port is only known once the server has started, so the URL is read here and
		// not before.
		_url = "http://localhost:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort() + "/";

		_downloads = Files.createTempDirectory("downloads");
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
				"--window-size=1400,900");
		Map<String, Object> prefs = new HashMap<>();
		// Sends browser downloads into the temporary directory, where the export tests look for
		// pivot.csv and pivot.xlsx.
		prefs.put("download.default_directory", _downloads.toString());
		options.setExperimentalOption("prefs", prefs);
		// The browser and driver paths are fixed, so the test needs both installed at those
		// locations.
		_driver = new ChromeDriver(new ChromeDriverService.Builder()
				.usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
	}

	@AfterAll
	public static void stop() throws Exception {
		// The driver stays null if the browser failed to start; the server is still stopped.
		if (_driver != null)
			_driver.quit();
		_server.stop();
	}

	@BeforeEach
	public void open() {
		// Reloading gives a fresh composer and model; the wait ends once the table's markup is on
		// the page.
		_driver.get(_url);
		waitFor(() -> !_driver.findElements(By.cssSelector(".z-pivottable-table")).isEmpty());
	}

	/** Waits until the value is there (neither null nor false) and returns it. */
	private static <T> T waitFor(Supplier<T> value) {
		// the table is drawn anew after a change, so an element may go stale while waiting
		return new WebDriverWait(_driver, Duration.ofSeconds(15)).ignoring(StaleElementReferenceException.class)
				.until(d -> value.get());
	}

	private static List<String> rowHeaders() {
		// Row headers are the cells marked with data-t 1; a leading plus or minus sign is removed,
		// so "+East" reads as "East".
		return _driver.findElements(By.cssSelector("td[data-t='1']")).stream().map(WebElement::getText)
				.map(t -> t.replaceAll("^[+\u2212]", "")).collect(Collectors.toList());
	}

	/** Clicks the open or close icon of a row header. */
	private static void toggle(String label) {
		waitFor(() -> {
			// Picks the first header whose text ends with the label. Inside waitFor, a header that
			// goes stale is looked up again.
			_driver.findElements(By.cssSelector("td[data-t='1']")).stream().filter(td -> td.getText().endsWith(label))
					.findFirst().orElseThrow().findElement(By.cssSelector(".z-pivottable-icon")).click();
			return true;
		});
	}

	/** Returns the field's row in the field control. */
	private static WebElement field(String name) {
		// Matches on the row's trimmed text, so the name must equal the field title exactly.
		return _driver.findElements(By.cssSelector(".z-pivot-field-control .z-row")).stream()
				.filter(row -> row.getText().trim().equals(name)).findFirst().orElseThrow();
	}

	private static void click(String selector, String text) {
		// Returning null keeps the wait going until a visible element with exactly this text
		// appears; that element is then clicked.
		waitFor(() -> _driver.findElements(By.cssSelector(selector)).stream()
				.filter(e -> e.isDisplayed() && e.getText().trim().equals(text)).findFirst().orElse(null)).click();
	}

	private static void openSubtotals(String name) {
		// Opens the field's menu, picks the subtotal entry, then waits until the dialog lists its
		// calculators.
		field(name).findElement(By.cssSelector(".pfc-field-btn")).click();
		click(".z-menuitem", "Subtotals...");
		waitFor(() -> !_driver.findElements(By.cssSelector(".z-window .z-listitem")).isEmpty());
	}

	private static String eventInfo() {
		List<WebElement> labels = _driver.findElements(By.cssSelector(".z-label"));
		// Relies on the event label being the last label on the page.
		return labels.get(labels.size() - 1).getText();
	}

	@Test
	public void showsTheTable() {
		String page = _driver.findElement(By.tagName("body")).getText();
		assertTrue(page.contains("Fruit sales by region and year"), page);
		// At start every region is closed, so only the regions and the grand total are listed.
		assertEquals(List.of("East", "North", "West", "Grand Total"), rowHeaders());
		// East's amount in 2023 and the grand total of units
		assertEquals("4,201.25", _driver.findElement(By.cssSelector("td[data-t='0'][data-ri='0'][data-ci='0']")).getText());
		// Row 3 is the grand-total row. Column 5 is the grand total's Units column, after 2023
		// Amount, 2023 Units, 2024 Amount, 2024 Units and the grand total's Amount.
		assertEquals("741", _driver.findElement(By.cssSelector("td[data-t='0'][data-ri='3'][data-ci='5']")).getText());
		assertTrue(_driver.getPageSource().contains("Pivottable runs for evaluation only"));
	}

	@Test
	public void opensAndClosesANode() {
		toggle("East");
		waitFor(() -> rowHeaders().contains("Boston"));
		assertEquals(List.of("East", "Boston", "New York", "East Sum", "North", "West", "Grand Total"), rowHeaders());
		toggle("East");
		waitFor(() -> !rowHeaders().contains("Boston"));
		assertEquals(List.of("East", "North", "West", "Grand Total"), rowHeaders());
	}

	@Test
	public void clickReachesThePage() {
		// Row 2 is West and column 3 is 2024 Units, which path and showCell print as "row West,
		// column 2024, Units".
		_driver.findElement(By.cssSelector("td[data-t='0'][data-ri='2'][data-ci='3']")).click();
		waitFor(() -> eventInfo().startsWith("onPivotPopup"));
		assertEquals("onPivotPopup: row West, column 2024, Units", eventInfo());
	}

	@Test
	public void dragsAFieldIntoTheRows() {
		// Dropping Year on Region moves Year into the rows, so the rows now list years.
		new Actions(_driver).dragAndDrop(field("Year"), field("Region")).perform();
		waitFor(() -> rowHeaders().contains("2023"));
		assertEquals(List.of("2023", "2024", "Grand Total"), rowHeaders());
		// The composer writes this text when the field control reports the change.
		waitFor(() -> eventInfo().equals("onPivotFieldControlChange: Year"));
	}

	@Test
	public void changesSubtotalsInTheDialog() {
		openSubtotals("Region");
		// Selecting Count keeps Sum, so East later shows both subtotal rows.
		click(".z-window .z-listitem", "Count");
		click(".z-window .z-button", "OK");
		waitFor(() -> _driver.findElements(By.cssSelector(".z-window")).isEmpty());
		// the model builds its trees anew, so East opens again
		toggle("East");
		waitFor(() -> rowHeaders().contains("East Count"));
		List<String> rows = List.of("East", "Boston", "New York", "East Sum", "East Count", "North", "West", "Grand Total");
		assertEquals(rows, rowHeaders());
		// Cancel keeps the subtotals
		openSubtotals("Region");
		// Sum is clicked in the dialog, but Cancel must leave Sum and Count as they were.
		click(".z-window .z-listitem", "Sum");
		click(".z-window .z-button", "Cancel");
		waitFor(() -> _driver.findElements(By.cssSelector(".z-window")).isEmpty());
		assertEquals(rows, rowHeaders());
	}

	@Test
	public void exportsTheTableAsCsv() throws Exception {
		_driver.findElement(By.xpath("//button[contains(., 'Export CSV')]")).click();
		File csv = _downloads.resolve("pivot.csv").toFile();
		waitFor(csv::isFile);
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("East,,4201.25,167.0,3805.25,149.0,8006.5,316.0", lines.get(3));
	}

	@Test
	public void exportsTheTableAsXlsxWithTheDemoStyles() throws Exception {
		_driver.findElement(By.xpath("//button[contains(., 'Export Excel')]")).click();
		File xlsx = _downloads.resolve("pivot.xlsx").toFile();
		waitFor(xlsx::isFile);
		try (Workbook wb = WorkbookFactory.create(xlsx)) {
			// The first cell of the active sheet holds the configurator's title.
			Cell title = wb.getSheetAt(wb.getActiveSheetIndex()).getRow(0).getCell(0);
			assertEquals("Fruit sales by region and year", title.getStringCellValue());
			// The title's bold font comes from the demo's cell style configurator.
			assertTrue(wb.getFontAt(title.getCellStyle().getFontIndex()).getBold());
		}
	}
}
