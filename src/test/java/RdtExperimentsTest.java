/*
 * Runs the random-decision-tree experiments RecSysExperiment, RecSysExperimentCV and
 * RecSysExperimentStacking, and mainInitialToTest, on the example ratings made nominal or on
 * generated files. The checks cover which user and book pairs get a prediction and the range of
 * the predicted values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class RdtExperimentsTest {

	@Test
	public void rdtPredictsRatingsAndScoresForEveryRequestedPair() throws Exception {
		String arff = Programs.nominalRatings().getPath();
		// The fourth argument selects the output, 1 for ratings and 2 for scores in [0, 1], as the
		// two checks here expect; the fifth holds options separated by colons.
		String ratings = Programs.stdout(() -> RecSysExperiment.main(new String[] { arff, "5", "data/cases.tsv", "1", "10:3:2" }));
		// the value names 0 to 6, shifted down by one
		WekaExperimentsTest.assertPredicts("data/cases.tsv", ratings, -1, 5);
		// non-positive options keep the defaults
		String scores = Programs.stdout(() -> RecSysExperiment.main(new String[] { arff, "5", "data/cases.tsv", "2", "0:-1:0" }));
		WekaExperimentsTest.assertPredicts("data/cases.tsv", scores, 0, 1);
	}

	@Test
	public void rdtCvPredictsTheTestPairsOfTheFold() throws Exception {
		String arff = Programs.nominalRatings().getPath();
		// Run on data/split, the output must cover the pairs of the fold 1 test file.
		String out = Programs.stdout(() -> RecSysExperimentCV.main(new String[] { arff, "5", "data/split", "1", "10:3:2", "1" }));
		WekaExperimentsTest.assertPredicts("data/split/1/test.tsv", out, -1, 5);
	}

	@Test
	public void stackingPredictsTheRowsWithoutRating() throws Exception {
		StringBuilder predictions = new StringBuilder("userID ItemId rdt\n"), ratings = new StringBuilder("userID ItemId rating\n");
		for (int i = 0; i < 20; i++) {
			// the rows 3, 8 and 13 are unrated; all share the prediction 4.3
			int rating = i % 5 == 3 && i < 15 ? -1 : 1 + i % 5;
			predictions.append(i + "\t" + (100 + i) + "\t" + (1 + i % 5 + 0.3) + "\n");
			ratings.append(i + "\t" + (100 + i) + "\t" + rating + "\n");
		}
		File a = Programs.write(predictions.toString()), b = Programs.write(ratings.toString());
		String arff = Programs.stdout(() -> MergePredictionsStacking.main(new String[] { a.getPath(), b.getPath() }));
		// The numeric rating column becomes nominal with the values 1 to 5 before the stacking
		// run.
		File nominal = Programs.write(arff.replace("@attribute rating numeric", "@attribute rating {1,2,3,4,5}"));

		String out = Programs.stdout(() -> RecSysExperimentStacking.main(new String[] { nominal.getPath(), "1", "10:3:2" }));
		List<String> unrated = new ArrayList<String>();
		HashSet<String> values = new HashSet<String>();
		for (String[] line : Programs.predictions(out)) {
			unrated.add(line[0]);
			values.add(line[1]);
			assertTrue(line[1], Double.valueOf(line[1]) >= 1 && Double.valueOf(line[1]) <= 5);
		}
		// Only the unrated rows are predicted, one line each.
		assertEquals(3, unrated.size());
		assertTrue(unrated.containsAll(java.util.Arrays.asList("3\t103", "8\t108", "13\t113")));
		// the user and book ids are removed, so rows with the same features get the same rating
		assertEquals(1, values.size());
	}

	@Test
	public void mainInitialToTestPrintsPredictionsForEveryTestRow() throws Exception {
		String arff = Programs.nominalRatings().getPath();
		// The same file serves as both training and test data; the predictions are read from
		// stderr, and each line that is a lone number counts as one.
		String err = Programs.run(() -> RecSysExperiment.mainInitialToTest(new String[] { arff, arff, "5" }))[1];
		int numericValues = 0;
		for (String line : err.split("\n")) {
			if (line.matches("[0-9.E-]+")) {
				numericValues++;
				assertTrue(line, Double.valueOf(line) >= 0 && Double.valueOf(line) <= 6);
			}
		}
		// Eight numbers, each within the value range 0 to 6.
		assertEquals(8, numericValues);
	}
}
