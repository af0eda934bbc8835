/*
 * Saves and loads a Repository as pretty-printed JSON through one Gson instance built in the
 * constructor. ModuleTypeAdapter is registered for Module, so values of that type are read and
 * written through it.
 */
package name.mivitec.android.cppdroid.module;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class RepositoryStore
{
    private Gson gson;

    public RepositoryStore()
    {
        createGson();
    }

    private void createGson()
    {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        gsonBuilder.registerTypeAdapter(Module.class, new ModuleTypeAdapter());
        gson = gsonBuilder.create();
    }

    /**
     * Storing is done with Gson
     */
    public void saveRepository(Repository repo, File file) throws Exception
    {
        // Any old file is removed before writing. If serialization then throws, the old content is
        // already gone and the new file may be partial.
        if (file.exists())
        {
            file.delete();
        }
        FileWriter out = null;

        try
        {
            out = new FileWriter(file);
            gson.toJson(repo, Repository.class, out);
        }
        finally
        {
            if (out!=null)
            {
                // Nested finally, so close runs even when flush throws.
                try
                {
                    out.flush();
                }
                finally
                {
                    out.close();
                }
            }
        }
    }

    protected Repository readRepository(JsonReader reader) throws IOException
    {
        Repository repo = null;

        try
        {
            repo = gson.fromJson(reader, Repository.class);
        }
        finally
        {
            // Closes the reader, and the file beneath it, both on success and on a parse failure.
            reader.close();
        }

        return repo;
    }

    public Repository loadRepository(File file) throws IOException
    {
        // FileReader throws FileNotFoundException, an IOException, when the file is missing.
        return readRepository(new JsonReader(new FileReader(file)));
    }

    public static class ModuleTypeAdapter extends PolymorphicAdapter<Module> {}
}
