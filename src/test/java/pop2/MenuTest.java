package pop2;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @Test
    public void a_startShowsSplashLegalLoadingThenMenu()
    {
        Phone.start();
        Phone.until("the legal page", () -> PrinceGame.state == 13);
        Phone.until("the legal page to page itself", () -> PrinceGame.menuScroll > 0);
        Phone.until("press any key", () -> PrinceGame.state == 15);
        Phone.press(-5);
        Phone.until("the main menu", () -> PrinceGame.state == 2);
    }
}
