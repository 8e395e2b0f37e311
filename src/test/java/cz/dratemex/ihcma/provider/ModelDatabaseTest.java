/*
 * Stores two rooms through RoomMeta and reads them back through the content resolver. It then runs
 * the application's onCreate again and checks that every stored room has isUnlocked false
 * afterwards.
 */
package cz.dratemex.ihcma.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.dratemex.ihcma.ITPMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelDatabaseTest {

    @Test
    public void roomsAreStoredAndLockedAgainOnStart() {
        RoomMeta.Room kitchen = new RoomMeta.Room();
        kitchen.name = "Kitchen";
        kitchen.locked = true;
        kitchen.password = "1234";
        kitchen.isSelected = true;
        kitchen.isUnlocked = true;
        // insertRoom's return value is kept as the id for the single-room lookup below.
        kitchen.id = RoomMeta.insertRoom(ITPMApplication.getResolver(), kitchen);
        RoomMeta.Room hall = new RoomMeta.Room();
        hall.name = "Hall";
        hall.locked = false;
        hall.isUnlocked = true;
        RoomMeta.insertRoom(ITPMApplication.getResolver(), hall);

        // The rooms come back in insertion order here: Kitchen first with every field kept, then
        // Hall.
        RoomMeta.Room[] rooms = RoomMeta.getAllRooms(ITPMApplication.getResolver());
        assertEquals(2, rooms.length);
        assertEquals("Kitchen", rooms[0].name);
        assertTrue(rooms[0].locked);
        assertEquals("1234", rooms[0].password);
        assertTrue(rooms[0].isSelected);
        assertTrue(rooms[0].isUnlocked);
        assertEquals("Hall", rooms[1].name);
        assertFalse(rooms[1].locked);
        assertEquals("Kitchen", RoomMeta.getRoom(ITPMApplication.getResolver(), kitchen.id).name);

        // Calling onCreate again acts as an app start on the same stored data.
        ITPMApplication.getApplication().onCreate();

        // Both rooms must now be locked, even Hall, which was stored as unlocked; the room name
        // serves as the failure message.
        for (RoomMeta.Room room : RoomMeta.getAllRooms(ITPMApplication.getResolver()))
            assertFalse(room.name, room.isUnlocked);
    }
}
