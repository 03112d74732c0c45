/*
 * Tests drive Parser.main in three argument forms: a lone game file, an output path with an
 * observation folder, and the same with a third number argument. Helpers write JSON into a JUnit
 * temporary folder and read the resulting CSV back as lines. Data rows from a folder are sorted
 * before comparison because directory listing order is not fixed. Error cases run in a child JVM,
 * since those paths end the process.
 */
package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Parser.main in each of its argument forms on JSON written into a temporary folder.
 */
public class ParserTest {
	
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so outputs such as out.csv
	 * or stderr.txt from one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	
	private static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}
	
	/**
	 * The empty-named feature group holding tickSize becomes a bare tickSize column, while
	 * spreads.mean becomes spreads_mean, as the header assertions below expect.
	 */
	private static String observation(double payoff, double mean) {
		return "{\"players\":[{\"payoff\":" + payoff + "}],\"features\":{\"\":{\"tickSize\":1},\"spreads\":{\"mean\":" + mean + "}}}";
	}
	
	/** A folder with two observation files and the spec file, which must add no row. */
	private File observationFolder(String name) throws Exception {
		File dir = tmp.newFolder(name);
		write(new File(dir, "obs1.json"), observation(12.5, 3.0));
		write(new File(dir, "obs2.json"), observation(7.0, 2.0));
		write(new File(dir, Parser.SPEC_FILE), "{\"configuration\":{\"tickSize\":1}}");
		return dir;
	}
	
	/** The rows after the header, sorted, since the folder's files come in no fixed order. */
	private static List<String> sortedRows(List<String> lines) {
		// subList(1, size) skips the header, and copying it into a new list keeps the sort from
		// reordering the list that was read.
		List<String> rows = new ArrayList<>(lines.subList(1, lines.size()));
		Collections.sort(rows);
		return rows;
	}
	
	/** Runs Parser.main in a child JVM, since its error paths call System.exit; stderr goes to stderr.txt. */
	private Process runInChildJvm(String... args) throws Exception {
		// The child uses the running JVM's own java binary and classpath, so it loads the same
		// compiled Parser as the in-process tests.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "parser.Parser"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectError(new File(tmp.getRoot(), "stderr.txt")).start();
		// The process must finish before exitValue is read, since exitValue throws while the child
		// is still running.
		p.waitFor();
		return p;
	}
	
	@Test
	public void egtaGameFileBecomesCsvBesideIt() throws Exception {
		File game = tmp.newFile("game.json");
		write(game, "{\"profiles\":[{\"observations\":["
				+ "{\"features\":{\"\":{\"tickSize\":1,\"arrivalRate\":0.5},\"spreads\":{\"median\":2.5,\"mean\":3.0},\"volatility\":{\"std\":0.1}},"
				+ "\"symmetry_groups\":[{\"role\":\"buyer\",\"strategy\":\"ZI\",\"players\":[{\"payoff\":12.5}]}]},"
				+ "{\"features\":{\"\":{\"tickSize\":1,\"arrivalRate\":0.5},\"spreads\":{\"median\":1.5,\"mean\":2.0},\"volatility\":{\"std\":0.2}},"
				+ "\"symmetry_groups\":[{\"role\":\"buyer\",\"strategy\":\"ZI\",\"players\":[{\"payoff\":7.0}]}]}]}]}");
		// With one argument, the output keeps the input's folder and base name with a .csv
		// extension. The header expects arrivalRate before tickSize although the JSON lists
		// tickSize first. The payoff column is named role_strategy, here buyer_ZI, and every line
		// ends with a comma.
		Parser.main(new String[]{game.getPath()});
		assertEquals(Arrays.asList(
				"arrivalRate,tickSize,buyer_ZI,spreads_median,spreads_mean,volatility_std,",
				"0.5,1,12.5,2.5,3.0,0.1,",
				"0.5,1,7.0,1.5,2.0,0.2,"), lines(new File(tmp.getRoot(), "game.csv")));
	}
	
	@Test
	public void folderOfObservationsGivesOneRowEach() throws Exception {
		File out = new File(tmp.getRoot(), "out.csv");
		Parser.main(new String[]{out.getPath(), observationFolder("cda").getPath()});
		List<String> lines = lines(out);
		assertEquals("tickSize,payoff,spreads_mean,", lines.get(0));
		assertEquals(Arrays.asList("1,12.5,3.0,", "1,7.0,2.0,"), sortedRows(lines));
	}
	
	@Test
	public void variableColumnsComeFromFolderName() throws Exception {
		File out = new File(tmp.getRoot(), "out.csv");
		// From cda_rate_5_size_10 with argument 2, the pairs rate=5 and size=10 after the market
		// type become the leading columns of the header and of every row.
		Parser.main(new String[]{out.getPath(), observationFolder("cda_rate_5_size_10").getPath(), "2"});
		List<String> lines = lines(out);
		assertEquals("rate,size,tickSize,payoff,spreads_mean,", lines.get(0));
		assertEquals(Arrays.asList("5,10,1,12.5,3.0,", "5,10,1,7.0,2.0,"), sortedRows(lines));
	}
	
	@Test
	public void existingCsvIsAppendedToWithoutSecondHeader() throws Exception {
		File out = new File(tmp.getRoot(), "out.csv");
		String dir = observationFolder("cda").getPath();
		Parser.main(new String[]{out.getPath(), dir});
		Parser.main(new String[]{out.getPath(), dir});
		List<String> lines = lines(out);
		// Five lines are one header plus two rows from each of the two runs.
		assertEquals(5, lines.size());
		assertEquals("tickSize,payoff,spreads_mean,", lines.get(0));
		assertEquals(Arrays.asList("1,12.5,3.0,", "1,12.5,3.0,", "1,7.0,2.0,", "1,7.0,2.0,"), sortedRows(lines));
	}
	
	@Test
	public void badFolderNameOrArgumentCountExitsWithOne() throws Exception {
		File out = new File(tmp.getRoot(), "out.csv");
		// The folder name cda_rate has a variable name but no value, so Parser reports the naming
		// format and exits with status 1.
		Process p = runInChildJvm(out.getPath(), observationFolder("cda_rate").getPath(), "1");
		assertEquals(1, p.exitValue());
		String err = String.join("\n", lines(new File(tmp.getRoot(), "stderr.txt")));
		assertTrue(err, err.contains("ERROR: Directory name does not follow the format [market type]_[variable 1]_[value 1]_..."));
		// A run with no arguments at all must also exit with status 1.
		assertEquals(1, runInChildJvm().exitValue());
	}
}
