package lorlalor.speed;

/**
 * One HTTP upload test's samples: elapsed ms and bytes read in each.
 */
public class UploadResult
{
    /**
     * Parallel arrays, null until filled. Index i pairs a time with its bytes.
     */
    public int[] nTimes;
    public int[] nBytes;
}
