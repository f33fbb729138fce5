/*
 * Runs ConvertLabelledData and FilterFullMatrix on the example ratings and checks what they print.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataPreparationTest {

	@Test
	public void convertLabelledDataWritesOneSparseRowPerBookInBookIdsOrder() throws Exception {
		String arff = Programs.stdout(() -> ConvertLabelledData.main(new String[] { "data/ratings.tsv.gz" }));
		List<String> lines = Arrays.asList(arff.split("\n"));
		// The rows are every line after @data, so the count below also fails if anything is
		// printed after the rows.
		List<String> rows = lines.subList(lines.indexOf("@data") + 1, lines.size());

		assertEquals(BookIDs.bookIDsUsedOrder.length, rows.size());
		// U105 is the last attribute declared, two lines above @data.
		assertEquals("@attribute U105 numeric", lines.get(lines.indexOf("@data") - 2));
		// book 1005 (first in data/bookIDs.txt): five ratings, each one more than in the file
		assertEquals("{0 5,1 2,2 2,3 6,4 2,5 3}", rows.get(0));
		// book 1008 has no lines
		assertEquals("{}", rows.get(2));
	}

	@Test
	public void filterFullMatrixKeepsTheHeaderAndTheRequestedPairs() throws Exception {
		String out = Programs.stdout(() -> FilterFullMatrix.main(new String[] { "data/ratings.tsv.gz", "data/split/1/test.tsv" }));
		List<String> lines = Arrays.asList(out.split("\n"));

		assertEquals("user\tbook\trating", lines.get(0));
		// One output line per pair of the test split, the header not counted, and every output
		// pair must be one of those pairs.
		assertEquals(Programs.pairs("data/split/1/test.tsv").size(), lines.size() - 1);
		for (String line : lines.subList(1, lines.size())) {
			String[] fields = line.split("\t");
			assertEquals(true, Programs.pairs("data/split/1/test.tsv").contains(fields[0] + "\t" + fields[1]));
		}
	}
}
