package dice.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CVInstancesTest {

	/**
	 * 10 rows over 3 numeric attributes; attribute 0 holds the row's number, 1 to 10. A sparse
	 * row holds attributes 0 and 2.
	 */
	private static SimpleInstances rows(boolean sparse) {
		double[][] mat = new double[10][];
		int[][] ids = sparse ? new int[10][] : null;
		for (int r = 0; r < 10; r++) {
			mat[r] = sparse ? new double[] { r + 1, 5 } : new double[] { r + 1, 4, 5 };
			if (sparse)
				ids[r] = new int[] { 0, 2 };
		}
		return new SimpleInstances(new int[3], mat, ids, "rows");
	}

	/** the row numbers of the current view, by its iterator; checks size() and get() too */
	private static List<Integer> view(CVInstances cv) {
		List<Integer> numbers = new ArrayList<Integer>();
		for (Iterator<Instance> it = cv.iterator(); it.hasNext();) {
			Instance inst = it.next();
			assertEquals(5, inst.getValue(2), 0);
			numbers.add((int) inst.getValue(0));
		}
		assertEquals(cv.size(), numbers.size());
		for (int i = 0; i < numbers.size(); i++)
			assertEquals(numbers.get(i), (Integer) (int) cv.get(i).getValue(0));
		return numbers;
	}

	@Test
	public void testAndTrainingViewsOfEachFoldHoldEveryRowOnce() {
		for (boolean sparse : new boolean[] { false, true }) {
			CVInstances cv = new CVInstances(rows(sparse));
			cv.setFoldNum(3);
			// fold 0 again after the last, larger one
			for (int fold : new int[] { 0, 1, 2, 0 }) {
				cv.setFold(fold);
				cv.set2TestModel();
				List<Integer> all = view(cv);
				// 10 rows in 3 folds: 3, 3, and the last fold takes the rest
				assertEquals(fold < 2 ? 3 : 4, all.size());
				cv.set2TrainModel();
				all.addAll(view(cv));
				Collections.sort(all);
				assertEquals("fold " + fold + (sparse ? ", sparse" : ""), "[1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", all.toString());
			}
		}
	}

	@Test
	public void setValueOfAnAbsentIndexKeepsTheLaterEntriesOfASparseRow() {
		CVInstances cv = new CVInstances(rows(true));
		cv.setFoldNum(2);
		cv.set2TestModel();
		cv.get(0).setValue(1, 7);
		cv.set2TrainModel();
		cv.get(0).setValue(1, 8);
		cv.set2TestModel();
		assertEquals("[0, 1, 2]", java.util.Arrays.toString(cv.get(0).getIndexs()));
		assertEquals(7, cv.get(0).getValue(1), 0);
		assertEquals(5, cv.get(0).getValue(2), 0);
		cv.set2TrainModel();
		assertEquals(8, cv.get(0).getValue(1), 0);
		assertEquals(5, cv.get(0).getValue(2), 0);
	}
}
