import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The book ids in the order of the ARFF rows, loaded once from data/bookIDs.txt (one id a line,
 * relative to the working directory).
 */
public class BookIDs {
	public static final int[] bookIDsUsedOrder = load("data/bookIDs.txt");

	private static int[] load(String file) {
		try {
			List<String> lines = Files.readAllLines(Paths.get(file));
			int[] ids = new int[lines.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = Integer.parseInt(lines.get(i).trim());
			return ids;
		} catch (Exception e) {
			throw new RuntimeException("cannot read the book ids from " + file, e);
		}
	}
}
