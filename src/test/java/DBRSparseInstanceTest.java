/*
 * Checks how DBRSparseInstance shows a sparse Weka row whose attribute 1 is marked special: the
 * special attribute reads 0, and one 0/1 entry per value of it follows the original attributes.
 * Both cases are covered, with the special value stored in the sparse row and with it left out.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import weka.core.Attribute;
import weka.core.Instances;
import weka.core.SparseInstance;

public class DBRSparseInstanceTest {

	/** x numeric, then the special attribute s {a,b,c}, then y numeric */
	private static SparseInstance row(double x, double s, double y) {
		// Each call builds its own three-attribute dataset with room for one row.
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute("x"));
		attributes.add(new Attribute("s", Arrays.asList("a", "b", "c")));
		attributes.add(new Attribute("y"));
		Instances data = new Instances("d", attributes, 1);
		// Weight 1; built from a full value array, a SparseInstance keeps only its nonzero values,
		// so a zero s leaves no stored entry.
		SparseInstance row = new SparseInstance(1, new double[] { x, s, y });
		data.add(row);
		// Taken back from data so that its dataset, and with it the nominal attribute s, is set.
		return (SparseInstance) data.instance(0);
	}

	@Test
	public void hidesTheSpecialValueAndExposesOneEntryPerValue() {
		DBRSparseInstance stored = new DBRSparseInstance(row(5, 2, 7), 1);
		assertEquals(0, stored.value(1), 0);
		assertEquals(5, stored.value(0), 0);
		assertEquals(7, stored.value(2), 0);
		// extra entries 3, 4, 5 for a, b, c
		assertEquals(0, stored.value(3), 0);
		assertEquals(0, stored.value(4), 0);
		assertEquals(1, stored.value(5), 0);
		// Sparse position 1 holds s, whose stored value 2 reads as 0, as value(1) does.
		assertEquals(5, stored.valueSparse(0), 0);
		assertEquals(0, stored.valueSparse(1), 0);
		assertEquals(7, stored.valueSparse(2), 0);
	}

	@Test
	public void aSpecialValueOfZeroHidesNoOtherAttribute() {
		// s = a is 0 and not stored: x and y sit at the sparse positions 0 and 1
		DBRSparseInstance notStored = new DBRSparseInstance(row(5, 0, 7), 1);
		assertEquals(5, notStored.valueSparse(0), 0);
		assertEquals(7, notStored.valueSparse(1), 0);
		// The special attribute still reads 0, and with s = a the first extra entry, index 3, is
		// the one set to 1.
		assertEquals(0, notStored.value(1), 0);
		assertEquals(1, notStored.value(3), 0);
		assertEquals(0, notStored.value(5), 0);
	}
}
