/*
 * Trains a model from 30 trees built by a TreeBuilder on small synthetic rows with trailing label
 * columns. It then checks the per-label scores the model estimates for one-row probes. One test
 * uses dense rows with a numeric feature, and the other uses sparse rows with a nominal feature.
 */
package dice.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dice.data.Instances;
import dice.data.SimpleInstances;
import dice.tree.builder.TreeBuilder;
import dice.tree.model.CBRRDTModel;

import java.util.Random;

import org.junit.Test;

public class RandomDecisionTreesTest {

	/**
	 * The builder gets its instances and limits before init and is initialised before buildTrees.
	 * clear runs only after the model has taken the trees.
	 */
	private static CBRRDTModel train(Instances data, int clsSize) {
		TreeBuilder builder = new TreeBuilder(1L, (byte) 2);
		builder.setInstances(data);
		builder.setMaxDeep(5);
		builder.setMaxS(2);
		// clsSize equals the number of trailing label columns: 2 in the first test, 3 in the
		// second.
		builder.setClsSize(clsSize);
		builder.init();
		CBRRDTModel model = new CBRRDTModel();
		model.init(builder.buildTrees(30), data.getAttributes(), 30, 2);
		builder.clear();
		return model;
	}

	private static double score(CBRRDTModel model, SimpleInstances row, int label) {
		// A label missing from the estimate's dist map scores 0.
		Double score = model.estimate(row.get(0)).dist.get(label);
		return score == null ? 0 : score;
	}

	@Test
	public void treesLearnANumericThreshold() {
		// feature 0 numeric, then labels 0 and 1: label 0 exactly when feature 0 > 0.5
		Random rnd = new Random(3);
		double[][] mat = new double[40][];
		for (int r = 0; r < mat.length; r++) {
			double x = rnd.nextDouble();
			// Column 1 is label 0 and follows the threshold; column 2 is label 1 and is random
			// noise.
			mat[r] = new double[] { x, x > 0.5 ? 1 : 0, rnd.nextInt(2) };
		}
		CBRRDTModel model = train(new SimpleInstances(new int[] { 0, 2, 2 }, mat, null, "t"), 2);

		SimpleInstances high = new SimpleInstances(new int[] { 0, 2, 2 }, new double[][] { { 0.9, 0, 0 } }, null, "t");
		SimpleInstances low = new SimpleInstances(new int[] { 0, 2, 2 }, new double[][] { { 0.1, 0, 0 } }, null, "t");
		// Random trees give no exact score here, so the test only requires a higher label-0 score
		// above the threshold.
		assertTrue(score(model, high, 0) > score(model, low, 0));
		assertTrue(score(model, high, 0) <= 1);
	}

	@Test
	public void treesSplitANominalFeatureOfSparseRowsAndCountLabels() {
		// sparse rows: feature 0 nominal {a,b,c} is always stored, feature 1 numeric is not;
		// label 2 exactly when feature 0 is c, and every row has two labels
		double[][] mat = new double[30][];
		int[][] ids = new int[30][];
		for (int r = 0; r < mat.length; r++) {
			int value = r % 3;
			// Columns 2 to 4 are labels 0 to 2. For example, r = 5 gives value 2 and stores 0:2,
			// 3:1 and 4:1, so labels 1 and 2.
			ids[r] = value == 2 ? new int[] { 0, 3, 4 } : new int[] { 0, 2, 3 };
			mat[r] = new double[] { value, 1, 1 };
		}
		int[] attributes = { 3, 0, 2, 2, 2 };
		CBRRDTModel model = train(new SimpleInstances(attributes, mat, ids, "t"), 3);

		// Probes store only feature 0: c is value 2 and a is value 0.
		SimpleInstances c = new SimpleInstances(attributes, new double[][] { { 2 } }, new int[][] { { 0 } }, "t");
		SimpleInstances a = new SimpleInstances(attributes, new double[][] { { 0 } }, new int[][] { { 0 } }, "t");
		// Every training row with value 2 has label 2 and no other row does, so the scores are
		// exactly 1 and 0.
		assertEquals(1, score(model, c, 2), 1e-9);
		assertEquals(0, score(model, a, 2), 1e-9);
		// Every training row holds two labels, so the estimated label count is 2.
		assertEquals(2, model.estimate(c.get(0)).labelNum, 1e-9);
	}
}
