/*
 * Runs each experiment program's main method on a nominal ratings file and captures what it prints
 * to standard output. Each capture is checked by assertPredicts against a cases file. The printed
 * pairs must match that file's pairs exactly, and every value must lie in the bounds given for the
 * run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class WekaExperimentsTest {

	/**
	 * Checks that the output has one line for each pair of the cases file, with a value in
	 * [min, max].
	 */
	static void assertPredicts(String cases, String output, double min, double max) throws Exception {
		List<String[]> lines = Programs.predictions(output);
		HashSet<String> predicted = new HashSet<String>();
		for (String[] line : lines) {
			predicted.add(line[0]);
			double value = Double.valueOf(line[1]);
			// The 1e-9 slack lets a value that lands on a bound after floating-point rounding
			// still pass.
			assertTrue(line[0] + " " + value, value >= min - 1e-9 && value <= max + 1e-9);
		}
		// Checking the count catches a pair printed twice, which the set comparison below would
		// hide.
		assertEquals(Programs.pairs(cases).size(), lines.size());
		// Set equality means every requested pair was predicted and no pair outside the cases file
		// was.
		assertEquals(new HashSet<String>(Programs.pairs(cases)), predicted);
	}

	@Test
	public void j48PredictsEveryRequestedPairInEveryMode() throws Exception {
		String arff = Programs.nominalRatings().getPath();
		// Each mode gets ":true" appended, and these runs are checked against ratings 1 to 5.
		for (String mode : new String[] { "BR", "augmented", "DBR", "DBRreplaceMissings" }) {
			String out = Programs.stdout(() -> RecSysExperimentJ48.main(new String[] { arff, "5", "data/cases.tsv", "1", mode + ":true" }));
			// the learners train on the rated books only: ratings 1 to 5
			assertPredicts("data/cases.tsv", out, 1, 5);
		}
		// With "2" and "BR:false" the output is checked as scores in [0, 1] rather than ratings.
		String scores = Programs.stdout(() -> RecSysExperimentJ48.main(new String[] { arff, "5", "data/cases.tsv", "2", "BR:false" }));
		assertPredicts("data/cases.tsv", scores, 0, 1);
	}

	@Test
	public void libLinearPredictsEveryRequestedPair() throws Exception {
		String arff = Programs.nominalRatings().getPath();
		String out = Programs.stdout(() -> RecSysExperimentWekaLearner.main(new String[] { arff, "5", "data/cases.tsv", "1", "BR:0:true" }));
		assertPredicts("data/cases.tsv", out, 1, 5);
	}

	@Test
	public void libLinearCvPredictsTheTestPairsOfTheFold() throws Exception {
		String arff = Programs.nominalRatings().getPath();
		// Pairs are checked against fold 1's test file only, not the whole split.
		String out = Programs.stdout(() -> RecSysExperimentWekaLearnerCV.main(new String[] { arff, "5", "data/split", "2", "augmented:7:true:2", "1" }));
		assertPredicts("data/split/1/test.tsv", out, 0, 1);
	}
}
