package lorlalor.speed;

import java.util.Hashtable;

/**
 * The HTTP upload tests by id, shared by the connections that create, fill and read them.
 */
public class UploadResults
{
    private Hashtable m_results = new Hashtable();
    private long m_lastId = 0;

    public synchronized String createResults()
    {
        // Ids count up from "1". The lock keeps two creators from getting the same id.
        String id = "" + (++m_lastId);
        m_results.put(id, new UploadResult());
        return id;
    }

    public UploadResult getResults(String id)
    {
        // A null or unknown id gives null.
        return (id == null ? null : (UploadResult)m_results.get(id));
    }
}
