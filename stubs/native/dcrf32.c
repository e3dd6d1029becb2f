/*
 * Stand-in for the IC card (ISO 14443) reader library dcrf32, loaded by JNA (com.prinero.card1443.Dcrf).
 * The reader is not rebuilt: the card on the reader is the file named by the environment variable
 * DCRF32_CARD, holding the card's serial number in hex (for instance "A1B2C3D4"). No file, no card.
 */
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>

int dc_init(int port, int baud)
{
	return port < 0 ? -1 : port + 1;
}

short dc_card(int icdev, short mode, int64_t *snr)
{
	const char *path = getenv("DCRF32_CARD");
	unsigned long long no;
	FILE *f;
	int n;

	if (icdev <= 0)
		return -1;
	if (path == NULL || (f = fopen(path, "r")) == NULL)
		return 1;
	n = fscanf(f, "%llx", &no);
	fclose(f);
	if (n != 1)
		return 1;
	*snr = (int64_t)no;
	return 0;
}

short dc_beep(int icdev, short msec)
{
	return 0;
}

short dc_exit(int icdev)
{
	return 0;
}
