/*
 * Runs two of the dice example programs with stdout captured and checks the lines they print.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DiceProgramsTest {

	@Test
	public void testReaderPrintsKindsAndRowsOfTheWeatherTable() throws Exception {
		// Test_Reader prints one value per line: the five attribute kinds, then row 0, row 3 and
		// row 0 again.
		List<String> lines = Arrays.asList(Programs.stdout(() -> Test_Reader.main(new String[0])).split("\n"));
		// outlook 3 values, temperature and humidity numeric, windy and play 2 values
		assertEquals(Arrays.asList("3", "0", "0", "2", "2"), lines.subList(0, 5));
		// row 0: sunny,85,85,FALSE,no
		assertEquals(Arrays.asList("0.0", "85.0", "85.0", "1.0", "1.0"), lines.subList(5, 10));
		// row 3: rainy,70,96,FALSE,yes
		assertEquals(Arrays.asList("2.0", "70.0", "96.0", "1.0", "0.0"), lines.subList(10, 15));
		// The last five lines repeat row 0.
		assertEquals(lines.subList(5, 10), lines.subList(15, 20));
		// Nothing else is printed: five kinds and three rows of five values.
		assertEquals(20, lines.size());
	}

	@Test
	public void multiLabelClassificationPrintsTruthAndScoresPerTestRow() throws Exception {
		String[] lines = Programs.stdout(() -> dice.examples.MultiLabelClassification.main(new String[0])).split("\n");
		// Four test rows, each printed as a truth line and then a prediction line.
		assertEquals(2 * 4, lines.length);
		for (int i = 0; i < lines.length; i += 2) {
			assertTrue(lines[i], lines[i].matches("T: [01](,[01]){5}"));
			// The scores lie between "P: " and ",Label Num: ", one for each of the six labels,
			// each within [0, 1].
			String[] scores = lines[i + 1].substring("P: ".length(), lines[i + 1].indexOf(",Label Num: ")).split(",");
			assertEquals(6, scores.length);
			for (String score : scores)
				assertTrue(score, Double.valueOf(score) >= 0 && Double.valueOf(score) <= 1);
		}
	}
}
