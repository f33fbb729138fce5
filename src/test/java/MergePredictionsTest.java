/*
 * Feeds small temporary prediction files to MergePredictions, MergePredictions1CSV and
 * MergePredictionsStacking and checks the merged value per user and book. Mode 1 averages the
 * values; mode 2 averages ranks taken per file or per column, where tied values share the mean of
 * their ranks. The stacking merge is checked by parsing its ARFF output with Weka.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import weka.core.Instances;

public class MergePredictionsTest {

	/**
	 * Keys each output line that has exactly three tab fields by its "user\tbook" pair.
	 */
	private static Map<String, Double> values(String output) {
		Map<String, Double> values = new HashMap<String, Double>();
		for (String[] line : Programs.predictions(output))
			values.put(line[0], Double.valueOf(line[1]));
		return values;
	}

	@Test
	public void mergePredictionsAveragesValuesAndRanks() throws Exception {
		File a = Programs.write("user\tbook\tvalue\n1\t10\t0.2\n1\t11\t0.5\n1\t12\t0.5\n");
		// File b has no header line, yet its rows are merged with those of a.
		File b = Programs.write("1\t10\t0.9\n1\t11\t0.1\n1\t12\t0.6\n");

		Map<String, Double> mean = values(Programs.stdout(() -> MergePredictions.main(new String[] { "1", a.getPath(), b.getPath() })));
		assertEquals(3, mean.size());
		// (0.2 + 0.9) / 2 = 0.55 and (0.5 + 0.1) / 2 = 0.3.
		assertEquals(0.55, mean.get("1\t10"), 1e-9);
		assertEquals(0.3, mean.get("1\t11"), 1e-9);

		// ranks per file: a 1, 2.5, 2.5 (a tie); b 3, 1, 2
		Map<String, Double> rank = values(Programs.stdout(() -> MergePredictions.main(new String[] { "2", a.getPath(), b.getPath() })));
		// Means of the two ranks: book 10 (1 + 3) / 2, book 11 (2.5 + 1) / 2, book 12 (2.5 + 2) /
		// 2; a lower value gets a lower rank.
		assertEquals(2.0, rank.get("1\t10"), 1e-9);
		assertEquals(1.75, rank.get("1\t11"), 1e-9);
		assertEquals(2.25, rank.get("1\t12"), 1e-9);
	}

	@Test
	public void mergePredictions1CsvTakesEveryValueColumn() throws Exception {
		// Column y holds 0,3 with a decimal comma, which must read as 0.3 for the means below to
		// hold.
		File a = Programs.write("user\tbook\tx\ty\n1\t10\t0.1\t0,3\n1\t11\t0.5\t0.5\n");
		File b = Programs.write("user\tbook\tz\n1\t10\t0.2\n1\t11\t0.2\n");

		Map<String, Double> mean = values(Programs.stdout(() -> MergePredictions1CSV.main(new String[] { "1", a.getPath(), b.getPath() })));
		// Book 10: (0.1 + 0.3 + 0.2) / 3 = 0.2; book 11: (0.5 + 0.5 + 0.2) / 3 = 0.4.
		assertEquals(0.2, mean.get("1\t10"), 1e-9);
		assertEquals(0.4, mean.get("1\t11"), 1e-9);

		// ranks per column: x 1, 2; y 1, 2; z 1.5, 1.5
		Map<String, Double> rank = values(Programs.stdout(() -> MergePredictions1CSV.main(new String[] { "2", a.getPath(), b.getPath() })));
		// Book 10: (1 + 1 + 1.5) / 3; book 11: (2 + 2 + 1.5) / 3.
		assertEquals(3.5 / 3, rank.get("1\t10"), 1e-9);
		assertEquals(5.5 / 3, rank.get("1\t11"), 1e-9);
	}

	@Test
	public void mergePredictionsStackingWritesOneArffThatWekaReads() throws Exception {
		// The first file separates its columns with spaces, the others with tabs; both must be
		// read.
		File a = Programs.write("userID ItemId rdt\n1 10 0.5\n1 11 3.0\n");
		File b = Programs.write("userID\tItemId\tj48\n1\t10\t2.5\n1\t11\t1\n");
		File c = Programs.write("userID\tItemId\trating\n1\t10\t4\n1\t11\t-1\n");

		String arff = Programs.stdout(() -> MergePredictionsStacking.main(new String[] { a.getPath(), b.getPath(), c.getPath() }));
		Instances data = new Instances(new StringReader(arff));

		// the user and book columns come once, from the first file
		assertEquals(5, data.numAttributes());
		// Two rows and five attributes: user and book, then the three value columns.
		assertEquals(2, data.numInstances());
		// -1 in a file's last column is missing
		assertEquals(1, data.attributeStats(4).missingCount);
	}
}
