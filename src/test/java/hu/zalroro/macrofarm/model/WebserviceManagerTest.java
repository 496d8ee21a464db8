package hu.zalroro.macrofarm.model;

import android.content.Context;

import hu.zalroro.macrofarm.model.MacrofarmExceptions.ExceptionCode;
import hu.zalroro.macrofarm.model.data.AreasData;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandHarmsData;
import hu.zalroro.macrofarm.model.data.LandPlantsData;
import hu.zalroro.macrofarm.model.data.SpecData;
import stubs.webservice.WebserviceStub;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * WebserviceManager against the web service stand-in (stubs/webservice).
 */
@RunWith(RobolectricTestRunner.class)
public class WebserviceManagerTest {

    private final WebserviceManager ws = WebserviceManager.GetInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startWebservice() throws Exception {
        // Config reads the property once, when it loads; a stand-in already started in this JVM
        // for an earlier test is kept, since Config may already point at it.
        if (System.getProperty("macrofarm.webservice") == null) {
            System.setProperty("macrofarm.webservice", WebserviceStub.start(0));
        }
    }

    @After
    public void logout() throws Exception {
        ws.Logout();
    }

    private static ExceptionCode failure(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (MacrofarmExceptions e) {
            return e.GetExceptionCode();
        }
        throw new AssertionError("no error");
    }

    private String newUser(int expert) throws Exception {
        String email = "gazda" + System.nanoTime() + "@mailbox.example";
        assertTrue(ws.Registration(email, "it's jó", expert, "Kiss 'Ödön' \"Árpád\"", 1));
        return email;
    }

    @Test
    public void accountsNeedTheRightPasswordAndKeepASessionUntilLogout() throws Exception {
        String email = newUser(0);
        assertEquals(ExceptionCode.User_cant_login, failure(ws::GetProfil));
        assertEquals(ExceptionCode.Wrong_login, failure(() -> ws.Login(email, "its jó", context)));

        assertTrue(ws.Login(email, "it's jó", context));
        assertEquals("Kiss 'Ödön' \"Árpád\"", ws.GetProfil().name);
        assertEquals(2, ws.GetProfil().user_type_id);

        ws.Logout();
        assertEquals(ExceptionCode.User_cant_login, failure(ws::GetProfil));
        assertTrue(ws.GetLands().isEmpty());
        assertTrue(ws.GetSpraying().isEmpty());
        assertEquals(ExceptionCode.User_cant_login,
                failure(() -> ws.AddLand(47.5, 19.0, "x", 1, 1, new ArrayList<LandPlantsData>())));

        assertTrue(ws.Login(newUser(12345), "it's jó", context));
        assertNotEquals(2, ws.GetProfil().user_type_id);
    }

    @Test
    public void aLandComesBackThroughCombinedFieldsWithItsPlantsHarmsAndWeather() throws Exception {
        assertTrue(ws.Login(newUser(0), "it's jó", context));
        AreasData area = ws.GetAreasDatas().get(0);
        List<SpecData> specs = ws.GetSpecDatas();
        String name = "Kovács 'Őrhegy' \"dűlő\"";

        ws.AddLand(47.6, 19.35, name, 25, area.id, plants(specs.get(0)));
        LandData land = ws.GetLands().get(0);
        assertEquals(name, land.Farmname);
        assertEquals(area.name, land.Regionname);
        assertEquals("25", land.Size);
        assertEquals(47.6, Double.parseDouble(land.Lat), 1e-9);
        Set<Integer> harmTypes = new HashSet<>();
        for (LandHarmsData harm : land.HarmData) {
            assertEquals(specs.get(0).id, harm.PlantId);
            assertTrue(harm.harmIconIndex.size() >= 7);
            harmTypes.add(harm.Harmtype);
        }
        assertEquals(2, harmTypes.size());
        assertEquals(28, land.WeekWeatherRecords.size());
        assertTrue(land.TudayWeather.size() >= 24);

        // an update adds the plants it sends to those the land has
        SpecData other = specs.get(specs.size() - 1);
        ws.UpdateLand(47.6, 19.35, name, 30, area.id, plants(other), land.Landid);
        land = ws.GetLands().get(0);
        assertEquals(2, land.PlantsData.size());
        assertEquals(other.id, land.PlantsData.get(1).Plantid);
        assertEquals(other.specId, land.PlantsData.get(1).specTypeId);
    }

    @Test
    public void eovTurnsIntoGpsOnlyInsideTheAllowedArea() throws Exception {
        // the EOV origin
        assertEquals(47.144, ws.GetGps(200000, 650000).lat, 0.01);
        assertEquals(19.048, ws.GetGps(650000, 200000).lng, 0.01);
        assertEquals(ExceptionCode.Wrong_coordinates, failure(() -> ws.GetGps(0, 0)));
    }

    private static List<LandPlantsData> plants(SpecData spec) {
        LandPlantsData plant = new LandPlantsData();
        plant.speciesid = spec.id;
        plant.speciesGroopid = spec.groupID;
        return Collections.singletonList(plant);
    }
}
