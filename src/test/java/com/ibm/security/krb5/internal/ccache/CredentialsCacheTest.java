package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Reading and writing a cache stop in Krb5InputStream/Krb5OutputStream (blank hidden property names): not tested.
class CredentialsCacheTest {

    @Test
    void defaultPathIsTheUserIdInTheCredentialsDirectory(@TempDir Path dir) throws IOException {
        assumeTrue(System.getenv("KRB5CCNAME") == null, "KRB5CCNAME names the cache");
        assumeTrue(File.separatorChar == '/', "a system with numeric user ids");
        // a file this process creates is owned by its user; the file's base name is hidden, so blank
        Object uid = Files.getAttribute(Files.createFile(dir.resolve("owned")), "unix:uid");
        String directory = new File("/tmp").isDirectory() ? "/tmp" : System.getProperty("user.home");
        assertEquals(directory + File.separator + uid, FileCredentialsCache.getDefaultPath());
    }

    @Test
    void aCacheFileThatDoesNotExistAnswersNull(@TempDir Path dir) {
        assertNull(CredentialsCache.forName(dir.resolve("missing").toString()));
        assertNull(CredentialsCache.forName(dir.resolve("no/such/directory").toString()));
        assumeFalse(new File(FileCredentialsCache.getDefaultPath()).exists(), "a default cache exists");
        assertNull(CredentialsCache.getDefault());
    }
}
