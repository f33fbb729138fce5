/*
 * Tests MultitargetAsMultilabelLearner, which turns nominal targets into one 0/1 label per value.
 * It is checked three ways: through its main program on a fixed file path, through the header it
 * builds for a small table, and through learning and prediction with DummyMulanLearner on the
 * example ratings made nominal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Test;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;
import weka.core.Utils;

public class MultitargetAsMultilabelLearnerTest {

	@Test
	public void mainPrintsTheLastTargetAsZeroOneLabelsTwice() throws Exception {
		// main reads this fixed path, relative to the working directory
		File file = new File("E:/projekt/MLPC/RecSys/data/test.arff");
		// The file is written only when absent and removed afterwards, so a file that was already
		// there is left in place.
		boolean existed = file.exists();
		if (!existed) {
			file.getParentFile().mkdirs();
			// Filled with the example ratings whose user attributes are nominal with the values 0
			// to 6.
			Files.copy(Programs.nominalRatings().toPath(), file.toPath());
		}
		String out;
		try {
			out = Programs.stdout(() -> MultitargetAsMultilabelLearner.main(new String[0]));
		} finally {
			if (!existed)
				file.delete();
		}
		// Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one is
		// how often the header line of the label for U105 = 6 occurs.
		assertEquals(2, out.split("@attribute U105=6 \\{0,1\\}", -1).length - 1);
		// the features, U104 the last of them, stay as they are
		assertTrue(out.contains("@attribute U104 {0,1,2,3,4,5,6}\n@attribute U105=0 {0,1}"));
		// book 1005: U105 has the value 3, its label sits at 5 + 3; the rows stay sparse
		assertTrue(out.contains("\n{0 5,1 2,2 2,3 6,4 2,8 1}\n"));
	}

	/**
	 * f is numeric and a is nominal {x, y}; b is numeric when bType is null and nominal {p, q}
	 * otherwise; row 1 has a missing value of a.
	 */
	private static Instances targets(String bType) {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute("f"));
		attributes.add(new Attribute("a", Arrays.asList("x", "y")));
		attributes.add(bType == null ? new Attribute("b") : new Attribute("b", Arrays.asList("p", "q")));
		Instances data = new Instances("t", attributes, 2);
		data.add(new DenseInstance(1, new double[] { 0.5, 0, 1 }));
		data.add(new DenseInstance(1, new double[] { 0.7, Utils.missingValue(), 0 }));
		return data;
	}

	@Test
	public void transparentHeaderHasALabelPerValueAndMissing() throws Exception {
		MultitargetAsMultilabelLearner learner = new MultitargetAsMultilabelLearner(new RdtMulanWrapper());
		Instances header = learner.getTransparentMultitargetAsMultilabelInstances(targets("nominal"), 2);

		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < header.numAttributes(); i++)
			names.add(header.attribute(i).name());
		// f is kept as it is; each value of a and b becomes a label named attribute=value, and a
		// also gets a=MISSING.
		assertEquals(Arrays.asList("f", "a=x", "a=y", "a=MISSING", "b=p", "b=q"), names);
		// A label attribute is nominal with the values 0 and 1.
		assertEquals("0", header.attribute("a=MISSING").value(0));
		assertEquals("1", header.attribute("a=MISSING").value(1));

		try {
			learner.getTransparentMultitargetAsMultilabelInstances(targets(null), 2);
			fail("a numeric target is refused");
		} catch (Exception e) {
			// A numeric target makes the call throw with a message containing "not nominal".
			assertTrue(e.getMessage().contains("not nominal"));
		}
	}

	@Test
	public void dummyLearnerGivesFixedConfidencesThroughMulan() throws Exception {
		Instances data = new Instances(new BufferedReader(new FileReader(Programs.nominalRatings())));
		MultitargetAsMultilabelLearner learner = new MultitargetAsMultilabelLearner(new DummyMulanLearner());
		// Programs.run captures what learn prints, so it stays out of the test's console.
		Programs.run(() -> learner.learn(data, 1));

		for (int row : new int[] { 0, 2 }) {
			LinkedHashMap<String, Double>[] prediction = learner.predictDetailed(data.instance(row));
			// One map per target, keyed by value name; the single target here has the value names
			// 0 to 6.
			assertEquals(1, prediction.length);
			// The dummy learner gives value i the confidence i / 7 on every row, checked on rows 0
			// and 2.
			for (int i = 0; i < 7; i++)
				assertEquals(i / 7.0, prediction[0].get("" + i), 1e-9);
		}
	}
}
