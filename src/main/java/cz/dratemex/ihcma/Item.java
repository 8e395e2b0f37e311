/*
 * Holds one selected item whose type depends on the mode fixed at construction: zone mode stores a
 * ZoneDevice, and every other mode, including energy and ir, stores a Room. setItem, getItem,
 * isEqual and getItemClass all switch on that mode, so passing an object of the other type makes
 * the casts throw ClassCastException.
 */
package cz.dratemex.ihcma;

import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;

public class Item {

    public enum ItemMode{
        zone,
        room,
        energy,
        ir,
    }

    private ZoneDeviceMeta.ZoneDevice actualZone;
    private RoomMeta.Room actualRoom;
    private ItemMode mMode;

    public Item(ItemMode mode){
        mMode = mode;

    }


    public void setItem(Object object){
        switch (mMode){
            case zone:
                actualZone =(ZoneDeviceMeta.ZoneDevice) object;
                break;
            default:
               actualRoom =(RoomMeta.Room) object;

        }
    }

    public Object getItem(){
        switch (mMode){
            case zone:
                return actualZone;
            default:
                return actualRoom;
        }
    }


    /**
     * Zones match by id and rooms by name. Calling this before setItem throws
     * NullPointerException, because the stored field is dereferenced.
     */
    public boolean isEqual(Object item){
        switch (mMode){
            case zone:
                ZoneDeviceMeta.ZoneDevice zone = (ZoneDeviceMeta.ZoneDevice) item;
                if (zone.id!=actualZone.id){
                    return false;
                }else {
                    return true;
                }
            default:
                RoomMeta.Room room = (RoomMeta.Room) item;
                if (!room.name.equals(actualRoom.name)){
                    return false;
                }else {
                    return true;
                }

        }
    }


    public Class<?> getItemClass(){
        switch (mMode){
            case zone:
                return ZoneDeviceMeta.ZoneDevice.class;
            default:
                return RoomMeta.Room.class;
        }
    }
}
