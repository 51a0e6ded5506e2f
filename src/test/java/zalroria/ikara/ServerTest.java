package zalroria.ikara;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.AddFriendRequest;
import zalroria.ikara.serializable.GetFollowingUsersRequest;
import zalroria.ikara.serializable.GetSongRequest;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's two backend clients: each call signed, answered by the stand-in, parsed into models. */
public class ServerTest extends AppTestCase {
    @Test
    public void retrofitReadIsSignedAndParsed() throws Exception {
        GetSongRequest request = new GetSongRequest();
        request.userId = "device-1";
        request.songId = 1;
        String parameters = DigitalSignature.sign(Utils.toJson(request));
        assertTrue(parameters.matches("[0-9a-f]+-[0-9]+"));
        assertEquals("Morning Rain", Server.api.getSong(parameters).execute().body().song.songName);
    }

    @Test
    public void retrofitWriteChangesTheStore() throws Exception {
        AddFriendRequest follow = new AddFriendRequest();
        follow.fromFacebookId = "100003";
        follow.password = "pw-hoa";
        follow.toFacebookId = "100005";
        assertEquals("OK", Server.api.addFriend(DigitalSignature.sign(Utils.toJson(follow))).execute().body().status);
        GetFollowingUsersRequest following = new GetFollowingUsersRequest();
        following.facebookId = "100003";
        boolean found = false;
        for (User user : Server.api.getFollowingUsers(DigitalSignature.sign(Utils.toJson(following))).execute().body().users)
            found |= "100005".equals(user.facebookId);
        assertTrue(found);
    }

    @Test
    public void oldApiWriteIsReadBack() throws Exception {
        Song song = new Song();
        song._id = 3;
        int before = IkaraApi.refreshSong(RuntimeEnvironment.getApplication(), song).lyrics.size();
        IkaraApi.addLyric(RuntimeEnvironment.getApplication(), song, "{\"lines\":[]}");
        assertEquals(before + 1, IkaraApi.refreshSong(RuntimeEnvironment.getApplication(), song).lyrics.size());
    }
}
