/*
 * Holds the places from a location upload response and carries them across Android Parcel
 * boundaries. The outer object writes its list with writeList and rebuilds it with readList into a
 * fresh ArrayList, which uses Place's class loader to find each entry's CREATOR. Each Place writes
 * its seven string fields in a fixed order, and its Parcel constructor reads them back in that
 * same order.
 */
package com.miritec.android.models.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LocationPutResponse implements Parcelable
{
   public List<Place> places;

   public LocationPutResponse()
   {
      places = new ArrayList<Place>();
   }

   public LocationPutResponse(List<Place> places)
   {
      // Keeps the caller's list reference as given rather than copying it.
      this.places = places;
   }

   protected LocationPutResponse(Parcel in)
   {
      places = new ArrayList<Place>();
      // readList needs Place's class loader to resolve the Place entries written by writeList; the
      // list is allocated first because readList fills an existing list.
      in.readList(places, Place.class.getClassLoader());
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeList(places);
   }

   public static final Parcelable.Creator<LocationPutResponse> CREATOR =
       new Parcelable.Creator<LocationPutResponse>()
       {
          @Override
          public LocationPutResponse createFromParcel(Parcel in)
          {
             return new LocationPutResponse(in);
          }

          @Override
          public LocationPutResponse[] newArray(int size)
          {
             return new LocationPutResponse[size];
          }
       };

   public static class Place implements Parcelable
   {
      public String id;
      public String ownerId;
      public String circleId;
      public String name;
      public String latitude;
      public String longitude;
      public String radius;

      /**
       * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a
       * field must change both methods the same way or every later field shifts.
       */
      protected Place(Parcel in)
      {
         id = in.readString();
         ownerId = in.readString();
         circleId = in.readString();
         name = in.readString();
         latitude = in.readString();
         longitude = in.readString();
         radius = in.readString();
      }

      @Override public int describeContents()
      {
         return 0;
      }

      @Override public void writeToParcel(Parcel dest, int flags)
      {
         dest.writeString(id);
         dest.writeString(ownerId);
         dest.writeString(circleId);
         dest.writeString(name);
         dest.writeString(latitude);
         dest.writeString(longitude);
         dest.writeString(radius);
      }

      public static final Creator<Place> CREATOR = new Creator<Place>()
      {
         @Override public Place createFromParcel(Parcel in)
         {
            return new Place(in);
         }

         @Override public Place[] newArray(int size)
         {
            return new Place[size];
         }
      };

      @Override public String toString()
      {
         return "id:" + id + " ownerId:" + ownerId + " circleId:" + circleId + " name:" + name + " latitude:" +
             latitude + " longitude:" + longitude + " radius:" + radius;
      }
   }
}
